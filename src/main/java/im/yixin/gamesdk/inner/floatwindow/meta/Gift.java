/*
 * Gift record parsed from JSON by fromJson, with setters for status, code and shared so callers
 * can change a held copy. It is Serializable so it can travel as an Intent extra, as
 * openGiftDetailActivity does.
 */
package im.yixin.gamesdk.inner.floatwindow.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the "giftList" array. Status: 1 all claimed, 2 code held, 3 claimable, 4 expired.
 * Type 2 is a Moments gift that has to be shared before it can be claimed.
 */
public class Gift implements Serializable {

    private static final long serialVersionUID = 1L;

    private long giftId;
    private String name;
    private String description;
    private String detail;
    private String receiveMethod;
    /**
     * Boxed Integer, though fromJson always fills it through optInt, which yields 0 for a missing
     * key; getGiftIcon still checks for null.
     */
    private Integer type;
    private int status;
    private long endTime;
    private String code;
    private boolean shared;

    public static Gift fromJson(JSONObject obj) {
        Gift gift = new Gift();
        // The opt getters do not throw on a missing or wrongly typed key: numbers fall back to 0
        // and booleans to false.
        gift.giftId = obj.optLong("id");
        gift.name = obj.optString("name");
        gift.description = obj.optString("description");
        gift.detail = obj.optString("detail");
        gift.receiveMethod = obj.optString("receiveMethod");
        gift.type = obj.optInt("type");
        gift.status = obj.optInt("status");
        gift.endTime = obj.optLong("endTime");
        // Passing null as the fallback keeps a missing code as null, while the other text fields
        // take optString's default.
        gift.code = obj.optString("code", null);
        gift.shared = obj.optBoolean("shared");
        return gift;
    }

    /**
     * getJSONObject throws JSONException when an element is not an object, so one bad entry fails
     * the whole list.
     */
    public static List<Gift> fromJsonArray(JSONArray array) throws JSONException {
        List<Gift> gifts = new ArrayList<Gift>();
        for (int i = 0; i < array.length(); i++) {
            gifts.add(fromJson(array.getJSONObject(i)));
        }
        return gifts;
    }

    /**
     * The name of the drawable shown for this gift: one icon for Moments gifts, one for the rest.
     */
    public String getGiftIcon() {
        // Unboxing happens only after the null check; type 2 gives the circle icon, while type 0
        // or 3 gives the normal one.
        return type != null && type == 2 ? "yx_game_sdk_ic_gift_circle" : "yx_game_sdk_ic_gift_normal";
    }

    public long getGiftId() {
        return giftId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDetail() {
        return detail;
    }

    public String getReceiveMethod() {
        return receiveMethod;
    }

    public Integer getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean hasShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }
}
