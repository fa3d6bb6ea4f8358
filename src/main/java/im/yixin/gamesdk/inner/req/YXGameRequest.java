/*
 * Declares the game SDK's server request contract and builds every endpoint URL it uses. The
 * nested URL class joins a fixed host and a path, lowercasing board codes and appending an access
 * token or OAuth query where an endpoint needs one. Each interface method is paired in
 * YXGameRequestManager with one of these URLs and answers through a YXGameCallbackListener rather
 * than a return value. Nothing here holds state, so every URL string is rebuilt on each call.
 */
package im.yixin.gamesdk.inner.req;

import android.content.Context;

import im.yixin.gamesdk.api.YXGameCallbackListener;
import im.yixin.gamesdk.meta.AppMessage;
import im.yixin.gamesdk.meta.BoardAccount;
import im.yixin.gamesdk.meta.GameAccount;
import im.yixin.gamesdk.meta.ResourceType;
import im.yixin.gamesdk.meta.ShareMessage;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

public interface YXGameRequest {

    public static final String GAME_API_BASE_URL = "https://game.yixin.im";

    public static final String GAME_API_URL = GAME_API_BASE_URL + "/api";

    /**
     * Static factories for endpoint strings; methods that take a boardCode lowercase it first, so
     * a null code throws NullPointerException.
     */
    public static class URL {
        public static String accountInfo() {
            return GAME_API_URL + "/user/info";
        }

        public static String friendList() {
            return GAME_API_URL + "/friend/list";
        }

        public static String applyAddFriend() {
            return GAME_API_URL + "/friend/add";
        }

        public static String topBoardList(String boardCode) {
            return GAME_API_URL + "/board/top/" + boardCode.toLowerCase(Locale.ROOT);
        }

        public static String friendBoardList(String boardCode) {
            return GAME_API_URL + "/board/friends/" + boardCode.toLowerCase(Locale.ROOT);
        }

        public static String updateBoardScore(String boardCode) {
            // The same path serves userRank, which differs only by the appended access_token
            // query.
            return GAME_API_URL + "/board/" + boardCode.toLowerCase(Locale.ROOT);
        }

        public static String inviteFriend() {
            return GAME_API_URL + "/message/invite";
        }

        public static String sendAppMessageToGameFriend() {
            return GAME_API_URL + "/message/sendappmsg";
        }

        public static String sendAppMessageToCircle() {
            return GAME_API_URL + "/message/sendappcirclemsg";
        }

        public static String sendShareMessage() {
            return GAME_API_URL + "/message/sendp2pmsg";
        }

        public static String sendShareMessageToCircle() {
            return GAME_API_URL + "/message/sendcirclemsg";
        }

        public static String upload() {
            return GAME_API_URL + "/upload";
        }

        public static String userRank(String boardCode, String token) {
            return GAME_API_URL + "/board/" + boardCode.toLowerCase(Locale.ROOT) + "?access_token=" + token;
        }

        public static String cancelOAuth(String token) {
            return GAME_API_URL + "/unauthorize" + "?access_token=" + token;
        }

        public static String fetchCaptcha() {
            return GAME_API_URL + "/refresh/captcha";
        }

        public static String fetchGift() {
            return GAME_API_URL + "/gift/list";
        }

        public static String shareGift() {
            return GAME_API_URL + "/gift/share/sendappcirclemsg";
        }

        public static String fetchGiftCode() {
            return GAME_API_URL + "/gift/fetch";
        }

        public static String sendGameTime(String token) {
            // Built on GAME_API_BASE_URL rather than GAME_API_URL, so the path starts at
            // /statistic instead of /api/statistic; uploadTrack does the same.
            return GAME_API_BASE_URL + "/statistic/stateful/app/start" + "?access_token=" + token;
        }

        public static String uploadTrack(String token) {
            return GAME_API_BASE_URL + "/statistic/stateful/floatwindow/activity" + "?access_token=" + token;
        }

        /**
         * Builds the OAuth token URL on a separate host. With refresh true and codeOrToken "r1",
         * the query ends "&grant_type=refresh_token&refresh_token=r1"; otherwise it ends
         * "&grant_type=authorization_code&code=" plus the code. Arguments are concatenated exactly
         * as given.
         */
        public static String fetchToken(boolean refresh, String gameId, String gameSecret, String codeOrToken) {
            // The trailing & lets either grant branch append its pair directly.
            String url = "https://open.yixin.im/oauth/token" + "?client_id=" + gameId + "&client_secret=" + gameSecret + "&";
            if (refresh) {
                url += "grant_type=refresh_token&refresh_token=" + codeOrToken;
            } else {
                url += "grant_type=authorization_code&code=" + codeOrToken;
            }

            return url;
        }

        public static String oauthDefaultCallBackURL() {
            return "https://open.yixin.im/resource/oauth2_callback.html";
        }

        public static String upgrade() {
            return GAME_API_URL + "/game/info";
        }

    }

    /**
     * Results arrive through the listener; in YXGameRequestManager a null listener means nothing
     * is sent.
     */
    public void getAccountInfo(YXGameCallbackListener<GameAccount> listener) throws Exception;

    public void getFriendList(YXGameCallbackListener<List<GameAccount>> listener) throws Exception;

    public void getFriendInGameList(YXGameCallbackListener<List<GameAccount>> listener) throws Exception;

    public void applyAddFriend(String accountId, YXGameCallbackListener<Boolean> listener) throws Exception;

    public void getTopBoardList(String customBoardCode, int limit, YXGameCallbackListener<List<BoardAccount>> listener) throws Exception;

    public void getFriendBoardList(String customBoardCode, int limit, YXGameCallbackListener<List<BoardAccount>> listener) throws Exception;

    /**
     * Overload without a limit; YXGameRequestManager forwards it with limit 0.
     */
    public void getFriendBoardList(String customBoardCode, YXGameCallbackListener<List<BoardAccount>> listener) throws Exception;

    public void updateBoardScore(String customBoardCode, BigDecimal value, YXGameCallbackListener<Boolean> listener) throws Exception;

    public void inviteFriend(String accountId, AppMessage message, YXGameCallbackListener<Boolean> listener) throws Exception;

    public void sendAppMessageToGameFriend(String accountId, AppMessage message, YXGameCallbackListener<Boolean> listener) throws Exception;

    public void sendAppMessageToCircle(AppMessage message, YXGameCallbackListener<Boolean> listener) throws Exception;

    public void sendShareMessage(String accountId, ShareMessage message, YXGameCallbackListener<Boolean> listener) throws Exception;

    public void sendShareMessageToCircle(ShareMessage message, YXGameCallbackListener<Boolean> listener) throws Exception;

    public void upload(File file, ResourceType type, YXGameCallbackListener<String> listener) throws Exception;

    public void upload(byte[] buffer, ResourceType type, YXGameCallbackListener<String> listener) throws Exception;

    /**
     * The rank arrives as a Double through the callback; the manager's parser supplies -1 as its
     * error result.
     */
    public void getUserRank(String boardcode, YXGameCallbackListener<Double> callback) throws Exception;

    /**
     * Unlike every other method here, this and upgrade declare no checked exception.
     */
    public void cancelOAuth(YXGameCallbackListener<Boolean> listener);

    /**
     * Takes a Context because the manager may open an upgrade dialog from the response.
     */
    public void upgrade(Context context);

}
