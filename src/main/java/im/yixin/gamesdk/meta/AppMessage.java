/*
 * Builds the JSON text for an app share message: the inherited description, image, title and
 * comment, plus its own appextend string, go into one object, with the comment stored under the
 * key "ps".
 */
package im.yixin.gamesdk.meta;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用程序分享消息
 */
public class AppMessage extends Message implements Serializable {
    private static final long serialVersionUID = -2659710968370457265L;
    /**
     * 扩展信息
     */
    private String appextend;

    public String getAppextend() {
        return appextend;
    }

    public void setAppextend(String appextend) {
        this.appextend = appextend;
    }

    @Override
    public String toJsonString() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("desc", getDesc());
        jsonObject.put("image", getImage());
        jsonObject.put("title", getTitle());
        // A null appextend leaves the key out, because JSONObject.put removes the mapping when the
        // value is null.
        jsonObject.put("appextend", appextend);
        jsonObject.put("ps", getComment());
        return jsonObject.toString();
    }
}
