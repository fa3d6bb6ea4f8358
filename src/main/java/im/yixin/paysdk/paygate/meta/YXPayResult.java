/*
 * Parses the pay result JSON into a transaction detail and a list of lottery results. fromJson
 * returns null for null text, malformed JSON or any code other than 200. Otherwise the detail is
 * null when "transaction" is absent and the list is empty when "lotteryResults" is absent. Missing
 * string fields become empty strings and a missing giftCode becomes false.
 */
package im.yixin.paysdk.paygate.meta;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of the pay result query (/pay/epay/getPayResult):
 * <pre>
 * {"code":200,
 *  "transaction":{"name":"..","amount":"..","time":".."},
 *  "lotteryResults":[{"title":"..","content":"..","giftCode":true}]}
 * </pre>
 * Any other code (250, YXPayResultCode.LOTTERY_NO_END) means the result is not ready.
 */
public class YXPayResult {

    private TransactionDetail transactionDetail;
    /**
     * Starts empty so callers can iterate it even when the body had no lottery results.
     */
    private List<LotteryResult> lotteryResults = new ArrayList<LotteryResult>();

    public TransactionDetail getTransactionDetail() {
        return transactionDetail;
    }

    public List<LotteryResult> getLotteryResults() {
        return lotteryResults;
    }

    /**
     * Null for an empty or malformed body and for a result that is not ready.
     */
    public static YXPayResult fromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject jobj = new JSONObject(json);
            // optInt gives 0 when "code" is missing, so a body without it is treated like a code
            // of 250: both return null.
            if (jobj.optInt("code") != 200) {
                return null;
            }
            YXPayResult result = new YXPayResult();
            JSONObject detail = jobj.optJSONObject("transaction");
            if (detail != null) {
                result.transactionDetail = new TransactionDetail(detail.optString("name"),
                        detail.optString("amount"), detail.optString("time"));
            }
            JSONArray lotteries = jobj.optJSONArray("lotteryResults");
            // The null check in the loop condition skips the loop when the array is missing.
            // getJSONObject throws for an element that is not an object, and the catch then turns
            // the whole result into null.
            for (int i = 0; lotteries != null && i < lotteries.length(); i++) {
                JSONObject l = lotteries.getJSONObject(i);
                result.lotteryResults.add(new LotteryResult(l.optString("title"), l.optString("content"),
                        l.optBoolean("giftCode")));
            }
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    public static class TransactionDetail {
        private String name;
        private String amount;
        private String time;

        TransactionDetail(String name, String amount, String time) {
            this.name = name;
            this.amount = amount;
            this.time = time;
        }

        public String getName() {
            return name;
        }

        public String getAmount() {
            return amount;
        }

        public String getTime() {
            return time;
        }
    }

    public static class LotteryResult {
        private String title;
        private String content;
        private boolean giftCode;

        LotteryResult(String title, String content, boolean giftCode) {
            this.title = title;
            this.content = content;
            this.giftCode = giftCode;
        }

        public String getTitle() {
            return title;
        }

        /** The gift code, or the prize text when it is not a gift code. */
        public String getContent() {
            return content;
        }

        public boolean isGiftCode() {
            return giftCode;
        }
    }
}
