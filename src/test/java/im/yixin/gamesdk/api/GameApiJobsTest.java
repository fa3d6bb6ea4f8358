/*
 * Drives the public game API end to end against the local test server that GameApiTestBase starts
 * with the game activity. The tests cover the manifest check at start, the login paths chosen by
 * the stored token's age, token fetch and logout, account, friend and board queries, message and
 * upload requests, OAuth cancel, and the play-time reports. Each API call gets a Calls listener,
 * and waitFor polls until the asynchronous callback arrives. Each test then checks the (code,
 * data) pair and what the server recorded through server.received(path). Any call that needs a
 * token must come after signIn.
 */
package im.yixin.gamesdk.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.netease.rz.yxapi.YXEntryActivity;
import com.unity3d.player.UnityPlayer;

import im.yixin.gamesdk.inner.support.db.YXPref;
import im.yixin.gamesdk.inner.support.db.YXSdkDB;
import im.yixin.gamesdk.meta.AppMessage;
import im.yixin.gamesdk.meta.BoardAccount;
import im.yixin.gamesdk.meta.GameAccount;
import im.yixin.gamesdk.meta.ImageShareMessage;
import im.yixin.gamesdk.meta.ResourceType;
import im.yixin.gamesdk.meta.WebPageShareMessage;
import im.yixin.sdk.util.YXAuthDialog;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.MessengerAppStandIn;

public class GameApiJobsTest extends GameApiTestBase {

    /**
     * App-settings key that holds the token entry's save time in epoch millis; rewriting it ages
     * the stored token without waiting.
     */
    private static final String SAVE_TIME = "key_token_entry_save_time_tag";

    /**
     * The game id and secret come from the manifest meta-data, and the factory throws
     * IllegalArgumentException when a fresh start reads an id that does not begin with "ga".
     */
    @Test
    public void startReadsTheManifestAndRefusesAnIdWithoutGa() throws Exception {
        assertEquals("ga20261217standin", api.getGameId());
        assertEquals("standin-secret-7f3a", api.getGameSecret());

        // The factory keeps one instance, so it must be dropped before the next getApiInstance
        // reads the meta-data again.
        resetSdk();
        // Editing the installed package's metaData bundle in place changes what that next start
        // reads.
        Bundle meta = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.netease.rz").applicationInfo.metaData;
        meta.putString("YX_GAME_ID", "xx20261217standin");
        try {
            YXGameApiFactory.getApiInstance(game);
            fail("started with a bad id");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Without a stored token, login answers code 1 before it returns. With no messenger package
     * installed it shows a YXAuthDialog and starts no activity. Once package "im.yixin" is
     * installed it sends an OAuth intent there instead.
     */
    @Test
    public void loginWithoutTokenAnswersOneThenOpensTheDialogOrTheMessengerApp() throws Exception {
        Calls<Void> calls = new Calls<>();
        api.login(game, null, calls);
        assertEquals(1, calls.got.get(0)[0]);
        assertTrue(ShadowDialog.getLatestDialog() instanceof YXAuthDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(started().getNextStartedActivity());

        // Installing a package named "im.yixin" through the shadow package manager is what
        // switches login from the dialog to the app.
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "im.yixin";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(messenger);
        // Clearing the latest dialog lets the assertNull below prove that this second login showed
        // none.
        ShadowDialog.reset();
        api.login(game, null, calls);
        // The listener is reused, so the second login's record sits at index 1.
        assertEquals(1, calls.got.get(1)[0]);
        Intent sent = started().getNextStartedActivity();
        assertEquals("im.yixin", sent.getPackage());
        assertEquals("im.yixin.sdk.api.Intent.ACTION_OAUTH", sent.getAction());
        assertNull(ShadowDialog.getLatestDialog());

        // the messenger app signs in and answers the game's YXEntryActivity
        Intent answer = MessengerAppStandIn.answer(RuntimeEnvironment.getApplication(), sent);
        // setup() runs the entry activity through create, start and resume, which is when it reads
        // the answer intent.
        Robolectric.buildActivity(YXEntryActivity.class, answer).setup();
        // The token reaches the game asynchronously as a UnityPlayer message, whose element 2 is
        // the token.
        waitFor(() -> !UnityPlayer.sentMessages.isEmpty());
        assertEquals(api.getToken(), UnityPlayer.sentMessages.get(0)[2]);
        assertTrue(api.isLogin());
    }

    /**
     * Login with a stored token takes three paths by the token's age: a valid token answers 0 and
     * fetches the account; an expired one is refreshed first; a very old one is dropped and login
     * answers 3 with the sign-in dialog.
     */
    @Test
    public void loginWithAValidExpiredOrOldToken() throws Exception {
        signIn();
        String token = api.getToken();
        // Counts the account fetches so far, so the valid login can be shown to add exactly one.
        int infos = server.received("/api/user/info").size();
        Calls<Void> valid = new Calls<>();
        // Empties the started-activity queue so that the peek below sees only the upgrade check
        // that this login triggers.
        drainStarted();
        api.login(game, null, valid);
        assertEquals(0, valid.await()[0]);
        waitFor(() -> started().peekNextStartedActivity() != null); // the upgrade check is answered
        assertEquals(infos + 1, server.received("/api/user/info").size());
        assertEquals(token, api.getToken());

        // saved 7300 s ago: the 7200 s token has expired and is refreshed first
        YXSdkDB.get().saveAppSet(SAVE_TIME, String.valueOf(System.currentTimeMillis() - 7300 * 1000L));
        Calls<Void> expired = new Calls<>();
        api.login(game, null, expired);
        assertEquals(0, expired.await()[0]);
        List<Map<String, String>> grants = server.received("/oauth/token");
        // The last /oauth/token request, not the first, is the refresh; earlier ones came from
        // signIn.
        assertEquals("refresh_token", grants.get(grants.size() - 1).get("grant_type"));
        assertNotNull(api.getToken());
        assertFalse(token.equals(api.getToken()));

        // saved 91 days ago: sign in again
        YXSdkDB.get().saveAppSet(SAVE_TIME, String.valueOf(System.currentTimeMillis() - 91 * 86400000L));
        ShadowDialog.reset();
        Calls<Void> old = new Calls<>();
        api.login(game, null, old);
        // Read without await: like the no-token case, code 3 must already have arrived when login
        // returns.
        assertEquals(3, old.got.get(0)[0]);
        assertTrue(ShadowDialog.getLatestDialog() instanceof YXAuthDialog);
    }

    /**
     * A stored entry holding only access_token and expires_in is erased and answered with 1, and
     * no account fetch is made before the dialog shows.
     */
    @Test
    public void loginWithAStoredTokenMissingAFieldErasesItAndSignsInAgain() throws Exception {
        YXPref.saveTokenEntry("{\"access_token\":\"a\",\"expires_in\":7200}");
        Calls<Void> calls = new Calls<>();
        api.login(game, null, calls);
        assertEquals(1, calls.await()[0]);
        assertNull(YXPref.getTokenEntry());
        assertFalse(api.isLogin());
        assertTrue(ShadowDialog.getLatestDialog() instanceof YXAuthDialog);
        assertTrue(server.received("/api/user/info").isEmpty());
    }

    /**
     * Covers a request without a token, fetchToken with a new and a reused code, logout, and a
     * server-side revocation.
     */
    @Test
    public void tokenFetchLogoutAndUnauthorizedRequests() throws Exception {
        // With no token, getAccountInfo answers 401 and null locally; the empty record list below
        // shows that nothing was sent.
        Calls<GameAccount> none = new Calls<>();
        api.getAccountInfo(none);
        assertArrayEquals(new Object[]{401, null}, none.got.get(0));
        assertTrue(server.received("/api/user/info").isEmpty());
        assertFalse(api.isLogin());

        // The server issues a one-time code, as the messenger app would hand it over.
        String code = server.authorize();
        Calls<Void> fetched = new Calls<>();
        api.fetchToken(game, code, fetched);
        assertEquals(0, fetched.await()[0]);
        // The code reaches /oauth/token as the "code" parameter.
        assertEquals(code, server.received("/oauth/token").get(0).get("code"));
        assertTrue(api.isLogin());
        assertNotNull(api.getToken());

        // a code used once is refused: signed in or not, the listener gets 1 and authorization
        // starts again, once each time
        Calls<Void> reused = new Calls<>();
        api.fetchToken(game, code, reused);
        assertEquals(1, reused.await()[0]);

        api.logout();
        assertFalse(api.isLogin());
        assertNull(api.getToken());

        Calls<Void> again = new Calls<>();
        api.fetchToken(game, code, again);
        assertEquals(1, again.await()[0]);
        // settle runs pending main-looper work, so a second callback, if one were posted, would
        // show up in the size check.
        settle();
        assertEquals(1, again.got.size());
        assertFalse(api.isLogin());
        // One YXAuthDialog was shown for each of the two refused fetches.
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof YXAuthDialog).count());

        // the server forgets the token: its 401 logs the game out
        signIn();
        // Opening and closing the stream is enough to send the GET that makes the server drop this
        // token.
        new URL(server.url() + "/api/unauthorize?access_token=" + api.getToken()).openStream().close();
        Calls<List<GameAccount>> friends = new Calls<>();
        api.getFriendList(friends);
        assertEquals(401, friends.await()[0]);
        assertFalse(api.isLogin());
        assertNull(api.getToken());
    }

    /**
     * Account info, both friend lists and friend requests, with ids checked in the order the
     * server returns them.
     */
    @Test
    public void accountFriendsAndFriendRequests() throws Exception {
        signIn();
        Calls<GameAccount> me = new Calls<>();
        api.getAccountInfo(me);
        // Element 1 of a callback record is the data; element 0 is the code.
        GameAccount ada = (GameAccount) me.await()[1];
        assertEquals("u1001", ada.getAccountId());
        assertEquals("Ada", ada.getNick());
        assertEquals(server.url() + "/avatar/u1001.png", ada.getIcon());

        Calls<List<GameAccount>> all = new Calls<>();
        api.getFriendList(all);
        assertEquals(Arrays.asList("u1002", "u1003"), ids((List<?>) all.await()[1]));
        Calls<List<GameAccount>> inGame = new Calls<>();
        api.getFriendInGameList(inGame);
        assertEquals(Arrays.asList("u1002"), ids((List<?>) inGame.await()[1]));

        Calls<Boolean> add = new Calls<>();
        api.applyAddFriend("u1004", add);
        assertArrayEquals(new Object[]{0, true}, add.await());
        // The target id is sent as the "account" parameter.
        assertEquals("u1004", server.received("/api/friend/add").get(0).get("account"));
        Calls<Boolean> nobody = new Calls<>();
        api.applyAddFriend("u9999", nobody);
        // An id the server does not know answers 404 with false.
        assertArrayEquals(new Object[]{404, false}, nobody.await());
    }

    /**
     * Board names are lower-cased into the request path, so "Level1" and "level1" reach the same
     * board; rank data is -1 before any score and the stored score after.
     */
    @Test
    public void boardsScoreAndRank() throws Exception {
        signIn();
        Calls<Double> noRank = new Calls<>();
        api.getUserRank("Level1", noRank);
        assertEquals(-1D, noRank.await()[1]);

        Calls<Boolean> update = new Calls<>();
        api.updateBoardScore("Level1", new BigDecimal("18E+2"), update);
        assertArrayEquals(new Object[]{0, true}, update.await());
        // Index 1 because the rank query above was the first request to /api/board/level1. The
        // value 18E+2 arrives as "1800", so it is sent in plain form.
        assertEquals("1800", server.received("/api/board/level1").get(1).get("value"));

        Calls<List<BoardAccount>> top = new Calls<>();
        api.getTopBoardList("Level1", 3, top);
        List<?> board = (List<?>) top.await()[1];
        assertEquals(Arrays.asList("u1004", "u1001", "u1002"), ids(board));
        // compareTo instead of equals, because BigDecimal.equals also compares scale.
        assertEquals(0, new BigDecimal(1800).compareTo(((BoardAccount) board.get(1)).getBoardScore()));
        Calls<List<BoardAccount>> friends = new Calls<>();
        api.getFriendBoardList("level1", friends);
        assertEquals(Arrays.asList("u1001", "u1002", "u1003"), ids((List<?>) friends.await()[1]));
        Calls<List<BoardAccount>> first = new Calls<>();
        // The overload with a count limits the friend board to its first entry.
        api.getFriendBoardList("level1", 1, first);
        assertEquals(Arrays.asList("u1001"), ids((List<?>) first.await()[1]));

        Calls<Double> rank = new Calls<>();
        api.getUserRank("level1", rank);
        assertArrayEquals(new Object[]{0, 1800D}, rank.await());
    }

    /**
     * Each message type's JSON "content" is checked field by field. AppMessage's comment is
     * written under "ps", image shares carry type "image", and web pages carry type "webpage".
     */
    @Test
    public void messagesReachTheServerAsTheMetaClassesWriteThem() throws Exception {
        signIn();
        AppMessage app = new AppMessage();
        app.setTitle("t");
        app.setDesc("d");
        app.setImage("http://img/1.png");
        app.setComment("c");
        app.setAppextend("x=1");
        ImageShareMessage image = new ImageShareMessage();
        image.setTitle("shot");
        image.setUrl("http://img/2.png");
        WebPageShareMessage page = new WebPageShareMessage();
        page.setDesc("page");
        page.setUrl("http://page");

        // One listener serves all five sends; only the count and the values are checked, not the
        // order.
        Calls<Boolean> calls = new Calls<>();
        api.inviteFriend("u1003", app, calls);
        api.sendAppMessageToGameFriend("u1002", app, calls);
        api.sendAppMessageToCircle(app, calls);
        api.sendShareMessage("u1002", image, calls);
        api.sendShareMessageToCircle(page, calls);
        waitFor(() -> calls.got.size() == 5);
        for (Object[] got : calls.got) {
            assertArrayEquals(new Object[]{0, true}, got);
        }
        Map<String, String> invite = server.received("/api/message/invite").get(0);
        assertEquals("u1003", invite.get("account"));
        JSONObject json = new JSONObject(invite.get("content"));
        // Joining the five fields with "|" checks them in one assertion.
        assertEquals("t|d|http://img/1.png|c|x=1", json.getString("title") + "|" + json.getString("desc") + "|"
                + json.getString("image") + "|" + json.getString("ps") + "|" + json.getString("appextend"));
        // The circle message carries the same JSON as the invite, compared as normalized strings.
        assertEquals(json.toString(), new JSONObject(
                server.received("/api/message/sendappcirclemsg").get(0).get("content")).toString());
        assertEquals("u1002", server.received("/api/message/sendappmsg").get(0).get("account"));
        json = new JSONObject(server.received("/api/message/sendp2pmsg").get(0).get("content"));
        assertEquals("image shot http://img/2.png", json.getString("type") + " " + json.getString("title")
                + " " + json.getString("url"));
        json = new JSONObject(server.received("/api/message/sendcirclemsg").get(0).get("content"));
        assertEquals("webpage page http://page", json.getString("type") + " " + json.getString("desc")
                + " " + json.getString("url"));
    }

    /**
     * An upload answers a URL that serves back the exact bytes. The multipart "file" field is the
     * file name, or "file" for raw bytes, and "type" is the ResourceType name.
     */
    @Test
    public void uploadsOfAFileAndOfBytes() throws Exception {
        signIn();
        File file = File.createTempFile("shot", ".jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        Calls<String> fromFile = new Calls<>();
        api.upload(file, ResourceType.PIC, fromFile);
        Object[] got = fromFile.await();
        assertEquals(0, got[0]);
        assertArrayEquals(new byte[]{1, 2, 3}, read((String) got[1]));
        Map<String, String> parts = server.received("/api/upload").get(0);
        assertEquals(file.getName(), parts.get("file"));
        assertEquals("PIC", parts.get("type"));
        // The token travels as a form field of the upload.
        assertEquals(api.getToken(), parts.get("access_token"));

        Calls<String> fromBytes = new Calls<>();
        api.upload(new byte[]{9, 8}, ResourceType.AUDIO, fromBytes);
        assertArrayEquals(new byte[]{9, 8}, read((String) fromBytes.await()[1]));
        parts = server.received("/api/upload").get(1);
        assertEquals("file", parts.get("file"));
        assertEquals("AUDIO", parts.get("type"));
    }

    /**
     * With the server stopped, cancelOAuth answers false and keeps the token. After a restart it
     * answers 0 and true, sends one /api/unauthorize request, and logs out.
     */
    @Test
    public void cancelOAuthLogsOutOnlyWhenConfirmed() throws Exception {
        signIn();
        String token = api.getToken();
        server.stop();
        Calls<Boolean> refused = new Calls<>();
        api.cancelOAuth(refused);
        assertEquals(false, refused.await()[1]);
        assertEquals(token, api.getToken());

        // startGame is the base class's @Before, so it brings up a new server and a fresh SDK
        // before signing in again.
        startGame();
        signIn();
        Calls<Boolean> confirmed = new Calls<>();
        api.cancelOAuth(confirmed);
        assertArrayEquals(new Object[]{0, true}, confirmed.await());
        assertEquals(1, server.received("/api/unauthorize").size());
        assertFalse(api.isLogin());
    }

    /**
     * A start report with oauthLogin "1" follows sign-in once the bubble is shown. An end report
     * with "-1" comes about 20 s after the last destroy. A show within that window continues the
     * session, and a show after it starts a new one.
     */
    @Test
    public void gameTimeIsReportedAtStartAndTwentySecondsAfterTheEnd() throws Exception {
        String path = "/statistic/stateful/app/start";
        api.showBubble(game);
        signIn();
        waitFor(() -> server.received(path).size() == 1);
        Map<String, String> start = server.received(path).get(0);
        assertEquals("1", start.get("oauthLogin"));
        assertEquals(api.getToken(), start.get("access_token"));
        assertEquals("ga20261217standin", start.get("gameId"));

        api.destroyBubble(game);
        Thread.sleep(1000);
        api.showBubble(game);     // restarted within 20 s: the same session goes on
        api.destroyBubble(game);
        // Timing starts from the second destroy; the first one's countdown was cut short by the
        // show that followed.
        long ended = System.currentTimeMillis();
        // The loop ends at 19 s or at an early second report, whichever comes first, so the next
        // assertion proves there was none before 19 s.
        waitFor(() -> System.currentTimeMillis() - ended > 19000 || server.received(path).size() > 1, 25000);
        assertEquals(1, server.received(path).size());
        // Within 5 s more, so the end report lands between about 19 and 24 s after the last
        // destroy.
        waitFor(() -> server.received(path).size() == 2, 5000);
        assertEquals("-1", server.received(path).get(1).get("oauthLogin"));

        api.showBubble(game);
        waitFor(() -> server.received(path).size() == 3);
        assertEquals("1", server.received(path).get(2).get("oauthLogin"));
    }

    /**
     * Maps accounts to their ids in list order; an element that is not an Account throws
     * ClassCastException.
     */
    private static List<String> ids(List<?> accounts) {
        String[] ids = new String[accounts.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((im.yixin.gamesdk.meta.Account) accounts.get(i)).getAccountId();
        }
        return Arrays.asList(ids);
    }

    /**
     * Downloads the whole body from the URL; try-with-resources closes the stream even when the
     * read fails.
     */
    private static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
