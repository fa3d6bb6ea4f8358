/*
 * Describes one payment gateway offered to the user: its tool type, display name, description and
 * gateway URL. Instances are parsed from the payGateVOs array of a server JSON object. The tool
 * type decides both the icon chosen by getIconRes and whether payWithSdk reports true.
 */
package im.yixin.paysdk.paygate.meta;

import android.content.Context;

import im.yixin.gamesdk.util.YXResUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YXPayType {
    /**
     * 支付类型: 支付宝
     */
    public static final int PAY_TYPE_ALIPAY = 1;

    /**
     *支付类型: 银联
     */
    public static final int PAY_TYPE_UPPAY = 2;

    /**
     *支付类型
     */
    public static final int PAY_TYPE_EPAY_MOCK = 0;

    /**
     * 支付网关 URL
     */
    private String mUrl;

    /**
     * 支付类型
     */
    private int mPayToolType;

    /**
     * 展示名称
     */
    private String mName;

    /**
     * 描述
     */
    private String mDesc;

    public String getUrl() {
        return mUrl;
    }

    /**
     * Appends the parameter with &, so the result is a valid query only when mUrl already has one:
     * a url ending in ?id=7 becomes ?id=7&responseType=json.
     */
    public String getPayUrlWithJson() {
        return mUrl + "&responseType=json";
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public int getPayToolType() {
        return mPayToolType;
    }

    public void setPayToolType(int payToolType) {
        this.mPayToolType = payToolType;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String desc) {
        this.mDesc = desc;
    }

    public int getIconRes(Context context) {
        int rId;
        // The Alipay and UnionPay types get their own drawables; any other value, including the
        // mock type 0, falls back to yx_pay_mobilepay.
        switch (getPayToolType()) {
            case PAY_TYPE_ALIPAY:
                rId = YXResUtil.getDrawableIdByName(context, "yx_pay_alipay");
                break;
            case PAY_TYPE_UPPAY:
                rId = YXResUtil.getDrawableIdByName(context, "yx_pay_unionpay");
                break;
            default:
                rId = YXResUtil.getDrawableIdByName(context, "yx_pay_mobilepay");
        }
        return rId;
    }

    public boolean payWithSdk() {
        // True for every type of 0 or more, which covers all three defined constants; only
        // negative types report false.
        return getPayToolType() >= 0;
    }

    public static List<YXPayType> fromJson(JSONObject jsonObject) {
        try {
            // A missing or non-array payGateVOs is logged and returns null.
            JSONArray array = jsonObject.getJSONArray("payGateVOs");
            return fromJsonArray(array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static List<YXPayType> fromJsonArray(JSONArray arr) {
        // Null or empty input gives null, not an empty list.
        if (arr == null || arr.length() == 0) {
            return null;
        }

        List<YXPayType> dataList = new ArrayList<>();

        for (int i = 0; i < arr.length(); i++) {
            try {
                YXPayType payType = new YXPayType();
                JSONObject jo = (JSONObject) arr.get(i);
                // All four keys are required. One malformed element throws, and the catch below
                // drops every gateway parsed so far and returns null.
                payType.setPayToolType(jo.getInt("payToolType"));
                payType.setName(jo.getString("name"));
                payType.setDesc(jo.getString("desc"));
                payType.setUrl(jo.getString("url"));
                dataList.add(payType);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return dataList;
    }
}
