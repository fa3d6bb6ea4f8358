/*
 * Base parser whose defaults skip self-handling and report failures as null.
 */
package im.yixin.gamesdk.inner.req.parser;

public abstract class YXDefaultParser<T> implements YXParser<T> {

    @Override
    public boolean handleResult() {
        return false;
    }

    @Override
    public T errorResult() {
        return null;
    }
}
