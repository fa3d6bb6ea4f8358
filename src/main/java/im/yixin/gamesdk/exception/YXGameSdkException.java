/*
 * Unchecked exception carrying an integer error code plus either a JSON response body or a plain
 * message; toString prints the code and the response, never the message.
 */
package im.yixin.gamesdk.exception;

import org.json.JSONObject;

/**
 * 云信游戏SDK请求网络数据时的错误异常
 */
public class YXGameSdkException extends RuntimeException {
    
    private static final long serialVersionUID = 528329912620350082L;
    
    /** 错误码 */
    private int code;
    /** 响应数据 */
    private JSONObject response;
    
    public YXGameSdkException(int code, JSONObject response) {
        super();
        this.code = code;
        this.response = response;
    }
    
    /**
     * Leaves response unset, so getResponse returns null for exceptions built this way and
     * toString shows response=null.
     */
    public YXGameSdkException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public JSONObject getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "YXGameSdkException{" +
                "code=" + code +
                ", response=" + response +
                '}';
    }
}
