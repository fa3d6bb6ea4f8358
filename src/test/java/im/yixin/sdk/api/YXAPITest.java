/*
 * Exercises the SDK's link to the messenger app under Robolectric. Each test builds an API object
 * for a fixed app id, uses the shadow package manager to install a fake messenger package, and
 * then checks which broadcasts or activity starts the shadowed application records. Outgoing
 * intents are parsed back with YXMessageProtocol.readFromIntent to check their command, app id and
 * caller package. The last test also routes the messenger's answer back through handleIntent into
 * a callback.
 */
package im.yixin.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.netease.rz.CCYixinGlobalConstant;

import im.yixin.sdk.channel.YXMessageProtocol;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import standin.MessengerAppStandIn;

@RunWith(RobolectricTestRunner.class)
public class YXAPITest {
    /**
     * Every message checked through assertMessage must carry this exact id.
     */
    private static final String APP_ID = "ga20261217standin";

    private Application app;
    private IYXAPI api;

    /**
     * Runs before each test, so every test gets its own API object bound to the current test
     * application.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        api = YXAPIFactory.createYXAPI(app, APP_ID);
    }

    /** Installs the messenger app, with an activity for each of the given actions. */
    private void installMessenger(String... actions) {
        // Calling this again with the same package name reinstalls the package, and each call adds
        // activities for its actions.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = YXMessageProtocol.YIXIN_PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        pm.installPackage(info);
        for (String action : actions) {
            // Building the class name from the action's hash code gives each action its own
            // activity, and addActivityIfNotPresent leaves a repeated action with a single entry.
            ComponentName activity = new ComponentName(info.packageName, "im.yixin.Activity" + action.hashCode());
            pm.addActivityIfNotPresent(activity);
            IntentFilter filter = new IntentFilter(action);
            // The default category lets this filter match implicit intents resolved with the
            // default-only flag, as the startActivity lookup does.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(activity, filter);
        }
    }

    /**
     * Parses the protocol extras from the intent, then checks that they are valid and carry the
     * expected command, this test's app id and the caller package.
     */
    private static void assertMessage(Intent intent, String command, String appPackage) {
        YXMessageProtocol message = YXMessageProtocol.readFromIntent(intent);
        assertTrue(message.isValid());
        assertEquals(command, message.getCommand());
        assertEquals(APP_ID, message.getAppId());
        assertEquals(appPackage, message.getAppPackage());
    }

    @Test
    public void registerAndUnregisterBroadcastToTheMessengerApp() {
        // With no messenger package installed, registerApp returns false and sends no broadcast at
        // all.
        assertFalse(api.registerApp());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        installMessenger();
        assertTrue(api.registerApp());
        api.unRegisterApp();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly two broadcasts are recorded, in call order: the register first, then the
        // unregister.
        assertEquals(2, sent.size());
        assertEquals(YXMessageProtocol.ACTION_REGISTER_APP, sent.get(0).getAction());
        // Only the register broadcast is checked for being limited to the messenger package.
        assertEquals(YXMessageProtocol.YIXIN_PACKAGE, sent.get(0).getPackage());
        assertMessage(sent.get(0), YXMessageProtocol.COMMAND_REGISTER, app.getPackageName());
        assertEquals(YXMessageProtocol.ACTION_UNREGISTER_APP, sent.get(1).getAction());
        assertMessage(sent.get(1), YXMessageProtocol.COMMAND_UNREGISTER, app.getPackageName());
    }

    @Test
    public void appRegisterRegistersWhenTheMessengerAppStarts() {
        installMessenger();
        MessengerAppStandIn.announceStart(app);
        // Idling the main looper delivers the pending start broadcast, so the register broadcast
        // sent in reaction to it is recorded before the scan below.
        shadowOf(Looper.getMainLooper()).idle();

        Intent register = null;
        // Other broadcasts, such as the start announcement, are recorded as well, so the loop
        // keeps only the register action, and the last match wins.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (YXMessageProtocol.ACTION_REGISTER_APP.equals(intent.getAction())) {
                register = intent;
            }
        }
        assertNotNull(register);
        // This registration expects the id from CCYixinGlobalConstant.GameID rather than APP_ID.
        assertEquals(CCYixinGlobalConstant.GameID, YXMessageProtocol.readFromIntent(register).getAppId());
    }

    @Test
    public void messengerAppQueries() {
        assertFalse(api.isYXAppInstalled());
        assertFalse(api.isSupportOauth());
        assertFalse(api.isSupportCollect());

        // Only the oauth action becomes resolvable, so collect support stays false until its
        // action is added below.
        installMessenger(YXMessageProtocol.ACTION_OAUTH);
        assertTrue(api.isYXAppInstalled());
        assertTrue(api.isSupportOauth());
        assertFalse(api.isSupportCollect());

        installMessenger(YXMessageProtocol.ACTION_COLLECT);
        assertTrue(api.isSupportCollect());
    }

    @Test
    public void sendRequestOfAShareMessageIsAnsweredByTheMessengerApp() throws Exception {
        SendMessageToYX.Req req = new SendMessageToYX.Req();
        req.transaction = "t1";
        req.message = new YXMessage();
        req.message.title = "标题";
        req.message.description = "desc";
        // Without the messenger installed, sending fails and no activity is started.
        assertFalse(api.sendRequest(req));
        assertNull(shadowOf(app).getNextStartedActivity());

        installMessenger(YXMessageProtocol.ACTION_SEND_MESSAGE);
        assertTrue(api.sendRequest(req));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(YXMessageProtocol.ACTION_SEND_MESSAGE, sent.getAction());
        assertEquals(YXMessageProtocol.YIXIN_PACKAGE, sent.getPackage());
        assertMessage(sent, YXMessageProtocol.COMMAND_SEND_REQ, app.getPackageName());
        // Rebuilding the request from the intent extras shows that the non-ASCII title and the
        // description survive the round trip.
        SendMessageToYX.Req read = (SendMessageToYX.Req) BaseReq.create(sent.getExtras());
        assertEquals("标题", read.message.title);
        assertEquals("desc", read.message.description);

        Intent answer = MessengerAppStandIn.answer(app, sent);
        assertEquals("com.netease.rz.yxapi.YXEntryActivity", answer.getComponent().getClassName());
        final List<BaseResp> resps = new ArrayList<>();
        // handleIntent must route a response to onResp only, so any call to onReq fails the test.
        assertTrue(api.handleIntent(answer, new IYXAPICallbackEventHandler() {
            @Override
            public void onReq(BaseReq r) {
                throw new AssertionError("onReq");
            }

            @Override
            public void onResp(BaseResp resp) {
                resps.add(resp);
            }
        }));
        // The answer yields one response with type 1 and error code 0, and it echoes the request's
        // transaction "t1".
        assertEquals(1, resps.get(0).getType());
        assertEquals(0, resps.get(0).errCode);
        assertEquals("t1", resps.get(0).transaction);
    }
}
