/*
 * Yields true for any body that reaches parsing and false when the request or parsing fails.
 */
package im.yixin.gamesdk.inner.req.parser;

public class YXBooleanParser extends YXDefaultParser<Boolean> {

    @Override
    public boolean handleResult() {
        return false;
    }

    @Override
    public Boolean parseResult(String result) {
        return true;
    }

    @Override
    public Boolean errorResult() {
        return false;
    }
}
