package im.yixin.gamesdk.exception;

/**
 * 接口回调监听的异常
 */
public class YXGameListenerException extends Exception {
    /**
     * 自定义接口回调监听的异常， 默认异常信息为{@link #getMessage()}
     *
     * @param message
     *            异常信息
     * @param cause
     *            异常堆栈
     */
    public YXGameListenerException(String message, Throwable cause) {
        // The message and cause are both kept, so getMessage() returns the given text and
        // getCause() returns the original error.
        super(message, cause);
    }
    
    /**
     * 自定义接口回调监听的异常， 默认异常信息为{@link #getMessage()}
     *
     * @param message
     *            异常信息
     */
    public YXGameListenerException(String message) {
        super(message);
    }
    
    /**
     * 自定义接口回调监听的异常， 默认异常信息为{@link #getMessage()}
     *
     * @param cause
     *            异常堆栈
     */
    public YXGameListenerException(Throwable cause) {
        // Throwable(Throwable) makes the message cause.toString() when cause is non-null, or null
        // otherwise.
        super(cause);
    }
    
    /**
     * 自定义接口回调监听的异常， 默认异常信息为{@link #getMessage()}
     */
    public YXGameListenerException() {
    }
}
