/*
 * Tests the upgrade prompt through GameApiTestBase's signIn, server, api and game. After sign-in
 * the SDK starts a YXComponentActivity whose component_name is "upgrade_windows"; openDialog
 * builds that activity and takes the AlertDialog it shows. The first test checks the optional
 * offer: its cancel is stored and the same package is not offered again. It then restarts
 * StandInServer on a copy of the data with updateType set to 1 and checks the forced offer.
 * versionRules calls YXUpgradeHelper.needUpgrade directly against the manifest's version 1.0.0,
 * code 100.
 */
package im.yixin.gamesdk.inner.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import im.yixin.gamesdk.activity.YXComponentActivity;
import im.yixin.gamesdk.api.GameApiTestBase;
import im.yixin.gamesdk.inner.support.db.YXPref;
import im.yixin.gamesdk.inner.upgrade.meta.YXGamePackage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/**
 * The data file offers version 1.1.0 of this game (the manifest says 1.0.0, code 100).
 */
public class UpgradeTest extends GameApiTestBase {

    @Test
    public void newerPackageOpensTheDialogCancelIsRememberedForcedHasNoCancel() throws Exception {
        signIn();
        AlertDialog dialog = openDialog(awaitUpgrade());
        // The positive button is the one hidden in the forced dialog below, so here it acts as
        // cancel; clicking it stores the offered package as the last upgrade package.
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("1.1.0", YXGamePackage.fromJson(YXPref.getLastUpgradePackageInfo()).getVersionName());

        // Counts earlier game info requests, so the wait below sees a new one.
        int asked = server.received("/api/game/info").size();
        api.upgrade(game);
        waitFor(() -> server.received("/api/game/info").size() > asked);
        // Leaves time for a dialog to be started if the SDK were going to offer one.
        Thread.sleep(300);
        settle();
        // A package that was already cancelled is not offered again.
        assertNull(nextUpgrade());

        // the same package, forced: offered again, with no cancel button; update opens the URL
        String data = new String(Files.readAllBytes(new File("src/test/resources/standin-data.json").toPath()),
                StandardCharsets.UTF_8).replace("\"updateType\": 0", "\"updateType\": 1");
        // The new server uses port 0, so its address changes and the property is pointed at it
        // again.
        File forced = File.createTempFile("standin-forced", ".json");
        Files.write(forced.toPath(), data.getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = StandInServer.start(0, forced);
        System.setProperty("yx.sdk.server", server.url());
        signIn();
        Intent intent = awaitUpgrade();
        assertEquals(YXUpgradeIntents.ACTION_FORCE_UPGRADE, intent.getStringExtra("action"));
        dialog = openDialog(intent);
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        // In the forced dialog the negative button is the update action, which starts ACTION_VIEW
        // on the package download URL.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        Intent browser = started().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.url() + "/download/rz-1.1.0.apk", browser.getDataString());
    }

    @Test
    public void versionRules() {
        assertTrue(need("ga20261217standin", 101, "0.1"));
        assertFalse(need("ga-other", 101, "9.0"));
        assertTrue(need("GA20261217STANDIN", 0, "1.0.1"));
        assertTrue(need("ga20261217standin", 0, "1.0.0.2"));
        assertFalse(need("ga20261217standin", 0, "1.0.0.0"));
        assertFalse(need("ga20261217standin", 0, "1.0"));
        assertFalse(need("ga20261217standin", 0, "0.9.9"));
        assertFalse(need("ga20261217standin", 0, "1.x.1"));
    }

    private static boolean need(String gameId, int versionCode, String versionName) {
        YXGamePackage pkg = new YXGamePackage();
        pkg.setGameId(gameId);
        pkg.setVersionCode(versionCode);
        pkg.setVersionName(versionName);
        return YXUpgradeHelper.needUpgrade(pkg);
    }

    /** The next upgrade dialog the SDK started, skipping other started activities; null if none. */
    private static Intent nextUpgrade() {
        Intent intent;
        do {
            // Each call consumes a started intent, so skipped intents are not seen again.
            intent = started().getNextStartedActivity();
        } while (intent != null && !"upgrade_windows".equals(intent.getStringExtra("component_name")));
        return intent;
    }

    private static Intent awaitUpgrade() throws Exception {
        Intent[] found = {null};
        // The assignment inside the condition keeps the found intent for the return.
        waitFor(() -> (found[0] = nextUpgrade()) != null);
        return found[0];
    }

    private static AlertDialog openDialog(Intent intent) {
        assertNotNull(intent);
        Activity activity = Robolectric.buildActivity(YXComponentActivity.class, intent).setup().get();
        // The activity is still running, which shows that it put up the dialog instead of closing.
        assertFalse(activity.isFinishing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }
}
