package im.yixin.gamesdk.meta;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OAuth token answer: access token, its lifetime in seconds and the refresh token.
 */
public class TokenEntry {

    private String access_token;
    private long expires_in;
    private String refresh_token;

    /**
     * @throws JSONException when the text is not a JSON object or a field is missing
     */
    public static TokenEntry fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        TokenEntry entry = new TokenEntry();
        entry.access_token = object.getString("access_token");
        entry.expires_in = object.getLong("expires_in");
        entry.refresh_token = object.getString("refresh_token");
        return entry;
    }

    public String getAccess_token() {
        return access_token;
    }

    public long getExpires_in() {
        return expires_in;
    }

    public String getRefresh_token() {
        return refresh_token;
    }
}
