/*
 * Parses leaderboard entries from JSON into accounts that carry a score. fromJson parses text into
 * an object and hands it to fromJsonObj, which reads the fields. fromJsonArray runs fromJsonObj
 * over each element of an array. Parse failures are printed and turned into a null result rather
 * than thrown.
 */
package im.yixin.gamesdk.meta;

import android.text.TextUtils;

import im.yixin.sdk.util.SDKLogger;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardAccount extends Account implements Serializable {

    private static final long serialVersionUID = -4757858741333457630L;

    /**
     * 积分
     */
    private BigDecimal boardScore;

    public BigDecimal getBoardScore() {
        return boardScore;
    }

    public void setBoardScore(BigDecimal boardScore) {
        this.boardScore = boardScore;
    }

    /**
     * Returns null for null or empty text, and for text that is not a JSON object.
     */
    public static BoardAccount fromJson(String info) {
        BoardAccount account = null;
        if (!TextUtils.isEmpty(info)) {
            try {
                JSONObject userinfo = new JSONObject(info);
                account = fromJsonObj(userinfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return account;
    }

    /**
     * The keys accountId, nick, icon and value are required. If any of them is missing or has the
     * wrong type, the JSONException discards the half-filled account and null is returned. The
     * numeric value is read as a double before it becomes a BigDecimal.
     */
    public static BoardAccount fromJsonObj(JSONObject userinfo) {
        BoardAccount boardAccount = null;
        if (userinfo != null) {
            try {
                boardAccount = new BoardAccount();
                boardAccount.setAccountId(userinfo.getString("accountId"));
                boardAccount.setNick(userinfo.getString("nick"));
                boardAccount.setIcon(userinfo.getString("icon"));
                boardAccount.setBoardScore(new BigDecimal(userinfo.getDouble("value")));
                // yid is optional. A failure reading it is only logged, and the account is still
                // returned without it.
                if (userinfo.has("yid")) {
                    try {
                        boardAccount.setYid(userinfo.getString("yid"));
                    } catch (Exception e) {
                        SDKLogger.e(JSONObject.class, "json error yid");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                boardAccount = null;
            }
        }
        return boardAccount;
    }

    /**
     * Returns null for empty text or for text that is not a JSON array. An empty array gives an
     * empty list.
     */
    public static List<BoardAccount> fromJsonArray(String info) {
        List<BoardAccount> accounts = null;
        if (!TextUtils.isEmpty(info)) {
            try {
                JSONArray array = new JSONArray(info);
                accounts = new ArrayList<BoardAccount>(10);
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        // An object element that fails to parse is still added, as null. The list
                        // therefore keeps one entry per array element, in the same order.
                        BoardAccount boardAccount = fromJsonObj((JSONObject) array.get(i));
                        accounts.add(boardAccount);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                accounts = null;
            }
        }
        return accounts;
    }
}
