/*
 * Returns text unchanged; without an info key, the task skips its code check.
 */
package im.yixin.gamesdk.inner.req.parser;

public class YXStringParser extends YXDefaultParser<String> {

    @Override
    public boolean handleResult() {
        return true;
    }

    @Override
    public String parseResult(String result) {
        return result;
    }
}
