package im.yixin.gamesdk.inner.support.infra;

/**
 * Completion callback carrying a task key, an integer error code and a typed result.
 */
public interface DefaultTaskCallback<T> {

    public void onFinish(String taskKey, int errorCode, T data);
}
