package im.yixin.gamesdk.inner.support.infra;

/**
 * Completion callback carrying an action string, an integer error code and a typed result.
 */
public interface DefaultTaskCallback<T> {

    public void onFinish(String action, int errorCode, T t);
}
