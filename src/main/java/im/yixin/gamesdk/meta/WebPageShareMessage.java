/*
 * Web page share message: it reports the WEB_PAGE message type. Its JSON holds the inherited
 * description, image, title and comment (as "ps"), its own url, and the fixed type "webpage".
 */
package im.yixin.gamesdk.meta;

import im.yixin.sdk.api.YXMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPageShareMessage extends ShareMessage {

    private static final long serialVersionUID = 4061067483628512356L;

    private YXMessage.MessageType messageType = YXMessage.MessageType.WEB_PAGE;

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public YXMessage.MessageType getMessageType() {
        return messageType;
    }

    @Override
    public String toJsonString() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("desc", getDesc());
        jsonObject.put("image", getImage());
        jsonObject.put("title", getTitle());
        // A null url leaves the key out, because JSONObject.put removes the mapping for a null
        // value.
        jsonObject.put("url", url);

        jsonObject.put("type", "webpage");
        jsonObject.put("ps", getComment());
        return jsonObject.toString();
    }
}
