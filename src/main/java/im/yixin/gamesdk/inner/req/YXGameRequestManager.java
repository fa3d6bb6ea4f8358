/*
 * Implements the request contract by turning each call into a GET or POST task builder and handing
 * it to YXGameTaskManager for background execution. Every method follows the same path: build
 * optional form parameters or a multipart body, pick the endpoint from YXGameRequest.URL, attach
 * the caller's listener and a parser that converts the response text into the result type, then
 * schedule. Requests with a null listener are dropped before anything is built, except upgrade,
 * which supplies its own listener. The access token is read from YXLoginManager when a method is
 * called, and logout asks the task manager to cancel all tasks.
 */
package im.yixin.gamesdk.inner.req;

import android.content.Context;

import im.yixin.gamesdk.api.YXGameCallbackListener;
import im.yixin.gamesdk.authorization.YXLoginManager;
import im.yixin.gamesdk.inner.req.parser.YXBooleanParser;
import im.yixin.gamesdk.inner.req.parser.YXDefaultParser;
import im.yixin.gamesdk.inner.req.parser.YXStringParser;
import im.yixin.gamesdk.inner.req.tasks.YXGameGetRequestTask;
import im.yixin.gamesdk.inner.req.tasks.YXGamePostRequestTask;
import im.yixin.gamesdk.inner.support.db.YXPref;
import im.yixin.gamesdk.inner.upgrade.YXUpgradeHelper;
import im.yixin.gamesdk.inner.upgrade.YXUpgradeIntents;
import im.yixin.gamesdk.inner.upgrade.meta.YXGamePackage;
import im.yixin.gamesdk.meta.AppMessage;
import im.yixin.gamesdk.meta.BoardAccount;
import im.yixin.gamesdk.meta.GameAccount;
import im.yixin.gamesdk.meta.ResourceType;
import im.yixin.gamesdk.meta.ShareMessage;
import im.yixin.sdk.http.multipart.ByteArrayPartSource;
import im.yixin.sdk.http.multipart.FilePart;
import im.yixin.sdk.http.multipart.MultipartEntity;
import im.yixin.sdk.http.multipart.Part;
import im.yixin.sdk.http.multipart.StringPart;
import im.yixin.sdk.util.SDKLogger;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;

public class YXGameRequestManager implements YXGameRequest {

    @Override
    public void getAccountInfo(YXGameCallbackListener<GameAccount> listener) throws Exception {
        // A null listener skips the request entirely, so no network call happens and no error is
        // reported.
        if (listener != null) {
            YXGameGetRequestTask.Builder<GameAccount> builder = new YXGameGetRequestTask.Builder<GameAccount>();
            builder.url(URL.accountInfo());
            builder.infoKey("userinfo");
            builder.callback(listener);
            builder.parser(new YXDefaultParser<GameAccount>() {
                @Override
                public GameAccount parseResult(String resultJSONString) {
                    return GameAccount.fromJson(resultJSONString);
                }
            });
            YXGameTaskManager.schedule(builder);
        }
    }

    @Override
    public void getFriendList(YXGameCallbackListener<List<GameAccount>> listener) throws Exception {
        getFriendList(false, listener);
    }

    @Override
    public void getFriendInGameList(YXGameCallbackListener<List<GameAccount>> listener) throws Exception {
        getFriendList(true, listener);
    }

    /**
     * Shared by both public friend-list calls, which fetch the same endpoint and key. The
     * difference lies only in the onlyInGame flag passed to GameAccount.fromJsonArray. The flag is
     * final so the anonymous parser can capture it.
     */
    private void getFriendList(final boolean onlyInGame, YXGameCallbackListener<List<GameAccount>> listener) throws Exception {
        if (listener != null) {
            YXGameGetRequestTask.Builder<List<GameAccount>> builder = new YXGameGetRequestTask.Builder<List<GameAccount>>();
            builder.url(URL.friendList());
            builder.infoKey("list");
            builder.callback(listener);
            builder.parser(new YXDefaultParser<List<GameAccount>>() {
                @Override
                public List<GameAccount> parseResult(String resultJSONString) {
                    return GameAccount.fromJsonArray(onlyInGame, resultJSONString);
                }
            });
            YXGameTaskManager.schedule(builder);
        }
    }

    @Override
    public void applyAddFriend(final String accountId, YXGameCallbackListener<Boolean> listener) throws Exception {
        if (listener != null) {
            // Unlike the GET calls, boolean POSTs set no infoKey.
            Map<String, String> params = new HashMap<String, String>();
            params.put("account", accountId);
            // The account is the only form field, and the listener receives the Boolean produced
            // by YXBooleanParser.
            YXGamePostRequestTask.Builder<Boolean> builder = new YXGamePostRequestTask.Builder<Boolean>();
            builder.url(URL.applyAddFriend());
            builder.params(params);
            builder.callback(listener);
            builder.parser(new YXBooleanParser());
            YXGameTaskManager.schedule(builder);
        }
    }

    @Override
    public void getTopBoardList(String customBoardCode, int limit, YXGameCallbackListener<List<BoardAccount>> callback) throws Exception {
        if (callback != null) {
            Map<String, String> params = new HashMap<String, String>();
            // The limit travels as a decimal string, so 10 becomes "10"; no range check is applied
            // here.
            params.put("limit", String.valueOf(limit));
            YXGameGetRequestTask.Builder<List<BoardAccount>> builder = new YXGameGetRequestTask.Builder<List<BoardAccount>>();
            builder.url(URL.topBoardList(customBoardCode));
            builder.infoKey("boardList");
            builder.params(params);
            builder.callback(callback);
            builder.parser(new YXDefaultParser<List<BoardAccount>>() {
                @Override
                public List<BoardAccount> parseResult(String resultJSONString) {
                    return BoardAccount.fromJsonArray(resultJSONString);
                }
            });
            YXGameTaskManager.schedule(builder);
        }
    }

    @Override
    public void getFriendBoardList(String customBoardCode, int limit, YXGameCallbackListener<List<BoardAccount>> callback) throws Exception {
        if (callback != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("limit", String.valueOf(limit));
            // Identical to getTopBoardList except for the friends endpoint path.
            YXGameGetRequestTask.Builder<List<BoardAccount>> builder = new YXGameGetRequestTask.Builder<List<BoardAccount>>();
            builder.url(URL.friendBoardList(customBoardCode));
            builder.infoKey("boardList");
            builder.params(params);
            builder.callback(callback);
            builder.parser(new YXDefaultParser<List<BoardAccount>>() {
                @Override
                public List<BoardAccount> parseResult(String resultJSONString) {
                    return BoardAccount.fromJsonArray(resultJSONString);
                }
            });
            YXGameTaskManager.schedule(builder);
        }
    }

    @Override
    public void getFriendBoardList(String customBoardCode, YXGameCallbackListener<List<BoardAccount>> callback) throws Exception {
        // Delegates with limit 0, so the server still receives limit=0 as a parameter.
        getFriendBoardList(customBoardCode, 0, callback);
    }

    @Override
    public void updateBoardScore(String customBoardCode, BigDecimal value, YXGameCallbackListener<Boolean> callback) throws Exception {
        if (callback != null) {
            Map<String, String> params = new HashMap<String, String>();
            // toPlainString avoids exponent notation, so new BigDecimal("1E+3") is sent as "1000"
            // rather than "1E+3". A null value throws NullPointerException before any task is
            // scheduled.
            params.put("value", value.toPlainString());
            YXGamePostRequestTask.Builder<Boolean> builder = new YXGamePostRequestTask.Builder<Boolean>();
            builder.url(URL.updateBoardScore(customBoardCode));
            builder.params(params);
            builder.callback(callback);
            builder.parser(new YXBooleanParser());
            YXGameTaskManager.schedule(builder);
        }
    }

    @Override
    public void inviteFriend(final String accountId, AppMessage message, YXGameCallbackListener<Boolean> callback) throws Exception {
        if (callback != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("account", accountId);
            // The message is serialized to JSON under content; a null message throws
            // NullPointerException at this point.
            params.put("content", message.toJsonString());
            YXGamePostRequestTask.Builder<Boolean> builder = new YXGamePostRequestTask.Builder<Boolean>();
            builder.url(URL.inviteFriend());
            builder.params(params);
            builder.callback(callback);
            builder.parser(new YXBooleanParser());
            YXGameTaskManager.schedule(builder);
        }
    }

    @Override
    public void sendAppMessageToGameFriend(final String accountId, AppMessage message, YXGameCallbackListener<Boolean> callback) throws Exception {
        if (callback != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("account", accountId);
            params.put("content", message.toJsonString());
            YXGamePostRequestTask.Builder<Boolean> builder = new YXGamePostRequestTask.Builder<Boolean>();
            builder.url(URL.sendAppMessageToGameFriend());
            builder.params(params);
            builder.callback(callback);
            builder.parser(new YXBooleanParser());
            YXGameTaskManager.schedule(builder);
        }
    }

    @Override
    public void sendAppMessageToCircle(AppMessage message, YXGameCallbackListener<Boolean> callback) throws Exception {
        if (callback != null) {
            Map<String, String> params = new HashMap<String, String>();
            // The circle variants omit the account parameter and post only content.
            params.put("content", message.toJsonString());
            YXGamePostRequestTask.Builder<Boolean> builder = new YXGamePostRequestTask.Builder<Boolean>();
            builder.url(URL.sendAppMessageToCircle());
            builder.params(params);
            builder.callback(callback);
            builder.parser(new YXBooleanParser());
            YXGameTaskManager.schedule(builder);
        }
    }

    @Override
    public void sendShareMessage(final String accountId, ShareMessage message, YXGameCallbackListener<Boolean> callback) throws Exception {
        if (callback != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("account", accountId);
            params.put("content", message.toJsonString());
            YXGamePostRequestTask.Builder<Boolean> builder = new YXGamePostRequestTask.Builder<Boolean>();
            builder.url(URL.sendShareMessage());
            builder.params(params);
            builder.callback(callback);
            builder.parser(new YXBooleanParser());
            YXGameTaskManager.schedule(builder);
        }
    }

    @Override
    public void sendShareMessageToCircle(ShareMessage message, YXGameCallbackListener<Boolean> callback) throws Exception {
        if (callback != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("content", message.toJsonString());
            YXGamePostRequestTask.Builder<Boolean> builder = new YXGamePostRequestTask.Builder<Boolean>();
            builder.url(URL.sendShareMessageToCircle());
            builder.params(params);
            builder.callback(callback);
            builder.parser(new YXBooleanParser());
            YXGameTaskManager.schedule(builder);
        }
    }

    @Override
    public void upload(File file, ResourceType type, YXGameCallbackListener<String> callback) throws Exception {

        if (callback != null) {
            String contentType = convertToContentType(type);
            // Three parts form the multipart body: the file, the access token read now from
            // YXLoginManager, and the type's enum name such as PIC. The token is therefore fixed
            // when upload is called, not when the task runs.
            Part[] parts = {
                    new FilePart(
                            "file",
                            file.getName(),
                            file,
                            contentType,
                            "UTF-8"),
                    new StringPart(
                            "access_token",
                            YXLoginManager.get().getAccessToken(),
                            "UTF-8"),
                    new StringPart(
                            "type",
                            type.name(),
                            "UTF-8"),
            };
            // The multipart entity takes the place of form params, so this builder gets httpEntity
            // instead of params.
            HttpEntity entity = new MultipartEntity(parts);
            YXGamePostRequestTask.Builder<String> builder = new YXGamePostRequestTask.Builder<String>();
            builder.url(URL.upload());
            // The key "url" combined with YXStringParser delivers the result to the callback as a
            // String.
            builder.infoKey("url");
            builder.httpEntity(entity);
            builder.callback(callback);
            builder.parser(new YXStringParser());
            YXGameTaskManager.schedule(builder);
        }
    }

    @Override
    public void upload(byte[] buffer, ResourceType type, YXGameCallbackListener<String> callback) throws Exception {

        if (callback != null) {
            String contentType = convertToContentType(type);
            // Same body as the File overload, but the bytes are wrapped in a ByteArrayPartSource
            // whose file name is the literal "file".
            Part[] parts = {
                    new FilePart(
                            "file",
                            new ByteArrayPartSource(
                                    "file",
                                    buffer),
                            contentType,
                            "UTF-8"),
                    new StringPart(
                            "access_token",
                            YXLoginManager.get().getAccessToken(),
                            "UTF-8"),
                    new StringPart(
                            "type",
                            type.name(),
                            "UTF-8"),
            };
            HttpEntity entity = new MultipartEntity(parts);
            YXGamePostRequestTask.Builder<String> builder = new YXGamePostRequestTask.Builder<String>();
            builder.url(URL.upload());
            builder.infoKey("url");
            builder.httpEntity(entity);
            builder.callback(callback);
            builder.parser(new YXStringParser());
            YXGameTaskManager.schedule(builder);
        }
    }

    @Override
    public void getUserRank(String boardcode, YXGameCallbackListener<Double> callback) throws Exception {

        if (callback != null) {
            YXGameGetRequestTask.Builder<Double> builder = new YXGameGetRequestTask.Builder<Double>();
            // The token is embedded in the URL at call time, so a later token change does not
            // affect this scheduled request.
            builder.url(URL.userRank(boardcode, YXLoginManager.get().getAccessToken()));
            builder.infoKey("value");
            builder.callback(callback);
            builder.parser(new YXDefaultParser<Double>() {
                @Override
                public Double parseResult(String resultJSONString) {
                    // Double.valueOf turns "12" into 12.0 and throws NumberFormatException on
                    // non-numeric text.
                    return Double.valueOf(resultJSONString);
                }

                @Override
                public Double errorResult() {
                    // Among the anonymous parsers in this class, only this one overrides
                    // errorResult.
                    return -1D;
                }
            });

            YXGameTaskManager.schedule(builder);
        }
    }

    @Override
    public void cancelOAuth(YXGameCallbackListener<Boolean> callback) {

        if (callback != null) {
            YXGameGetRequestTask.Builder<Boolean> builder = new YXGameGetRequestTask.Builder<Boolean>();
            // No infoKey is set, and the token is read when the URL is built rather than when the
            // task runs.
            builder.url(URL.cancelOAuth(YXLoginManager.get().getAccessToken()));
            builder.callback(callback);
            builder.parser(new YXBooleanParser());
            YXGameTaskManager.schedule(builder);
        }
    }

    /**
     * Any type other than PIC falls back to application/octet-stream; a null type throws
     * NullPointerException in the switch.
     */
    private String convertToContentType(ResourceType type) {
        String contentType;
        switch (type) {
            case PIC:
                contentType = "image/jpeg";
                break;

            default:
                contentType = "application/octet-stream";
                break;
        }

        return contentType;
    }

    /**
     * Not part of YXGameRequest; it cancels all tasks held by YXGameTaskManager and does nothing
     * if no task was ever scheduled.
     */
    public void logout() {
        YXGameTaskManager.cancelAll();
    }

    @Override
    public void upgrade(final Context context) {
        // Runs without a caller listener, so scheduling always happens; the anonymous callback
        // decides whether to show the upgrade dialog.
        YXGameGetRequestTask.Builder<YXGamePackage> builder = new YXGameGetRequestTask.Builder<YXGamePackage>();
        builder.url(URL.upgrade());
        builder.infoKey("game");
        builder.callback(new YXGameCallbackListener<YXGamePackage>() {
            @Override
            public void callback(int code, YXGamePackage data) {
                // Error code -2 or a missing package ends the check with only a log entry.
                if (code == YXGameRequestCode.ERROR_GAME_NOT_EXIST || data == null) {
                    SDKLogger.e(YXGameRequestManager.class, "不要玩了，server都没有这个游戏的信息了，怎么还在玩");
                } else {
                    // Compares against the package info stored in YXPref; a null result from
                    // fromJson counts as no previous package.
                    YXGamePackage lastPackage = YXGamePackage.fromJson(YXPref.getLastUpgradePackageInfo());
                    // The dialog is considered when the server forces an upgrade, when nothing was
                    // stored, or when the stored package differs, and even then needUpgrade must
                    // agree. For example, an unchanged non-forced package is skipped without
                    // consulting needUpgrade.
                    if (data.isForceUpgrade() || lastPackage == null || !lastPackage.equals(data)) {
                        if (YXUpgradeHelper.needUpgrade(data)) {
                            YXUpgradeIntents.openUpgradeDialog(context, data.isForceUpgrade(), data);
                        }
                    }
                }
            }
        });
        builder.parser(new YXDefaultParser<YXGamePackage>() {
            @Override
            public YXGamePackage parseResult(String resultJSONString) {
                return YXGamePackage.fromJson(resultJSONString);
            }
        });
        // Scheduling is the only step here; the upgrade check itself runs later in the callback.
        YXGameTaskManager.schedule(builder);
    }
}
