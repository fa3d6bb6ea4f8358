/*
 * Turns JSON that describes game friends into accounts with an in-game flag and a last-played
 * time. fromJson reads one object. fromJsonArray feeds each array element through fromJson and can
 * keep only the players currently in game. Parse errors give null instead of exceptions.
 * lastNotifyTime is never read from JSON; it changes only through its setter.
 */
package im.yixin.gamesdk.meta;

import android.text.TextUtils;

import im.yixin.sdk.util.SDKLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏用户
 */
public class GameAccount extends Account {

    private static final long serialVersionUID = -7148090554288780194L;

    /**
     * 用户是否正在玩游戏
     */
    private boolean ingame = false;

    /**
     * 上次提醒的时间
     */
    private long lastNotifyTime = 0l;

    /**
     * Filled only when the JSON carries lastTimeInGame; otherwise it stays 0.
     */
    private long lastTimeInGame;

    public boolean isIngame() {
        return ingame;
    }

    public void setIngame(boolean ingame) {
        this.ingame = ingame;
    }

    public long getLastNotifyTime() {
        return lastNotifyTime;
    }

    public void setLastNotifyTime(long lastNotifyTime) {
        this.lastNotifyTime = lastNotifyTime;
    }

    public long getLastTimeInGame() {
        return lastTimeInGame;
    }

    public void setLastTimeInGame(long lastTimeInGame) {
        this.lastTimeInGame = lastTimeInGame;
    }

    /**
     * accountId, nick, icon and ingame must be present with the right types, or the JSONException
     * makes the result null. Null or empty text also yields null.
     */
    public static GameAccount fromJson(String info) {
        GameAccount account = null;
        if (!TextUtils.isEmpty(info)) {
            try {
                JSONObject userinfo = new JSONObject(info);
                account = new GameAccount();
                account.setAccountId(userinfo.getString("accountId"));
                account.setNick(userinfo.getString("nick"));
                account.setIcon(userinfo.getString("icon"));
                account.setIngame(userinfo.getBoolean("ingame"));
                if (userinfo.has("yid")) {
                    try {
                        account.setYid(userinfo.getString("yid"));
                    } catch (Exception e) {
                        SDKLogger.e(JSONObject.class, "json error yid");
                    }
                }
                // optLong gives 0 when the value cannot be read as a number, so a present but
                // malformed lastTimeInGame leaves 0 rather than failing the parse.
                if (userinfo.has("lastTimeInGame")) {
                    try {
                        account.setLastTimeInGame(userinfo.optLong("lastTimeInGame"));
                    } catch (Exception e) {
                        SDKLogger.e(JSONObject.class, "json error lastTimeInGame");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                account = null;
            }
        }
        return account;
    }

    /**
     * Returns null for empty text or for text that is not a JSON array.
     */
    public static List<GameAccount> fromJsonArray(boolean inGameOnly, String info) {
        if (TextUtils.isEmpty(info)) {
            return null;
        }
        List<GameAccount> gameAccounts = null;
        try {
            JSONArray array = new JSONArray(info);
            gameAccounts = new ArrayList<GameAccount>(10);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // getString turns an object element back into its JSON text, which fromJson
                    // then parses again.
                    GameAccount gameAccount = fromJson(array.getString(i));
                    // Null accounts are always skipped. With inGameOnly false, every parsed
                    // account is kept; with true, only those whose ingame flag is set. For
                    // example, [A in game, B not, broken C] gives [A, B] or [A].
                    if (gameAccount != null && (!inGameOnly || gameAccount.isIngame())) {
                        gameAccounts.add(gameAccount);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            gameAccounts = null;
        }
        return gameAccounts;
    }
}
