/*
 * Parses the lottery activities attached to a payment into a list of description and tip pairs,
 * taken from a server JSON object. fromJson reads the activityList array and passes it to
 * fromJsonArray, which builds one entry per element through innerFromJson.
 */
package im.yixin.paysdk.paygate.meta;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YXPayLottery {

    /**
     * 抽奖活动描述
     */
    private String desc;

    /**
     * 抽奖提示
     */
    private String tip;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    /**
     * Returns null when activityList is missing or not an array, and also (via fromJsonArray) when
     * it is empty.
     */
    public static List<YXPayLottery> fromJson(JSONObject jsonObject) {
        try {
            JSONArray activityList = jsonObject.getJSONArray("activityList");
            return fromJsonArray(activityList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Both keys are optional; a missing one leaves its field null, so an element with neither key
     * still yields an entry.
     */
    private static YXPayLottery innerFromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            YXPayLottery lottery = new YXPayLottery();

            if (jsonObject.has("description")) {
                lottery.setDesc(jsonObject.getString("description"));
            }

            if (jsonObject.has("fixedAmountMessage")) {
                lottery.setTip(jsonObject.getString("fixedAmountMessage"));
            }

            return lottery;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static List<YXPayLottery> fromJsonArray(JSONArray arr) {
        // Null or empty input gives null rather than an empty list, so callers must check for
        // null.
        if (arr == null || arr.length() == 0) {
            return null;
        }

        List<YXPayLottery> dataList = new ArrayList<>();

        for (int i = 0; i < arr.length(); i++) {
            try {
                // A JSONException on any element discards the list built so far and returns null.
                JSONObject jo = (JSONObject) arr.get(i);
                YXPayLottery lottery = innerFromJson(jo);
                // Elements for which innerFromJson returns null are skipped instead of failing the
                // whole list.
                if (lottery != null) {
                    dataList.add(lottery);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return dataList;
    }

    @Override
    public String toString() {
        return "YXPayActivity{" +
            "desc='" + desc + '\'' +
            ", tip='" + tip + '\'' +
            '}';
    }
}
