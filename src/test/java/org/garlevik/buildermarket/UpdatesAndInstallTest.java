/*
 * Checks the in-app update prompt and the install report against release manifests and status
 * codes set on the server. release builds a manifest, and updateDialog polls for a showing dialog
 * with Update available. The @Before hook resets the AppUpdates check time so each test can
 * trigger a fresh check.
 */
package org.garlevik.buildermarket;

import android.app.Dialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdatesAndInstallTest extends AppTest {
    @Before public void clearUpdateTimer() throws Exception {
        // checked is a private static field, so it would carry over between tests in one JVM
        // unless set back to 0 here.
        java.lang.reflect.Field checked = AppUpdates.class.getDeclaredField("checked"); checked.setAccessible(true); checked.set(null, 0L);
    }

    private JSONObject release(long version, long minimum, String path) throws Exception {
        return new JSONObject().put("version_code", version).put("minimum_version_code", minimum).put("version_name", "0." + version).put("notes", "Faster feed.").put("download_url", path);
    }

    private Dialog updateDialog(MainActivity activity) {
        // Tries for up to 80 settle rounds. Null means no update dialog appeared, which the tests
        // use to assert its absence.
        for (int i = 0; i < 80; i++) { settle(); Dialog d = ShadowDialog.getLatestDialog(); if (d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains("Update available")) return d; }
        return null;
    }

    @Test public void aNewerReleaseOffersAnUpdateThatNotNowSilences() throws Exception {
        server.release = release(14, 0, "/downloads/android/releases/14/bm.apk");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = updateDialog(controller.get());
        assertTrue(dialog != null);
        assertTrue(shadowOf(dialog).isCancelable());
        tap(dialog.getWindow().getDecorView(), "Not now");
        // The timer is reset and the screen resumed, yet no dialog shows, so Not now is remembered
        // apart from the timer.
        clearUpdateTimer();
        controller.pause().resume();
        assertEquals(null, updateDialog(controller.get()));
    }

    @Test public void aForcedReleaseCannotBeDismissed() throws Exception {
        // A minimum of 14 is above the installed code of 13 that the install report carries, so
        // the prompt is forced.
        server.release = release(15, 14, "/downloads/android/releases/15/bm.apk");
        Dialog dialog = updateDialog(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(texts(dialog.getWindow().getDecorView()).contains("Not now"));
    }

    @Test public void aManifestThatFailsItsChecksShowsNothing() throws Exception {
        // The download path names release 15 while the version is 14. The second manifest is no
        // newer than 13. Neither shows a prompt.
        server.release = release(14, 0, "/downloads/android/releases/15/bm.apk");
        assertEquals(null, updateDialog(Robolectric.buildActivity(MainActivity.class).setup().get()));
        clearUpdateTimer();
        server.release = release(13, 0, "/downloads/android/releases/13/bm.apk");
        assertEquals(null, updateDialog(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test public void theInstallIsReportedOnceAndAgainAfterAFailedSend() throws Exception {
        // A 500 makes the first report fail, so a later resume must send it again with the same
        // installation id.
        server.installStatus = 500;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        until("first report", () -> server.received("install").size() == 1);
        JSONObject report = server.received("install").get(0);
        assertEquals(13, report.getInt("version_code"));
        assertEquals(32, report.getString("installation_id").length());
        server.installStatus = 204;
        sleep(200); controller.pause().resume();
        until("second report", () -> server.received("install").size() == 2);
        assertEquals(report.getString("installation_id"), server.received("install").get(1).getString("installation_id"));
        // After a successful report, another resume sends nothing, so the count stays at two.
        sleep(200); controller.pause().resume(); settle(); sleep(300); settle();
        assertEquals(2, server.received("install").size());
    }
}
