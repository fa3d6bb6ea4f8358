package im.yixin.paysdk;

/**
 * Reads the result string of Alipay's PayTask: "resultStatus={9000};memo={...};result={...}".
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (rawResult != null) {
            resultStatus = valueOf(rawResult, "resultStatus");
            result = valueOf(rawResult, "result");
        }
    }

    private static String valueOf(String raw, String key) {
        int start = raw.indexOf(key + "={");
        if (start < 0) {
            return null;
        }
        start += key.length() + 2;
        int end = raw.indexOf("};", start);
        if (end < 0) {
            end = raw.lastIndexOf('}');
        }
        return end < start ? null : raw.substring(start, end);
    }

    /** "9000" paid, "6001" cancelled by the user, anything else failed. */
    public String getResultStatus() {
        return resultStatus;
    }

    /** The signed result, "k=\"v\"&...&sign=\"...\"". */
    public String getResult() {
        return result;
    }
}
