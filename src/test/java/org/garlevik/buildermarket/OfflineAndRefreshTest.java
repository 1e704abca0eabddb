/*
 * Checks the connectivity notice timing on the main screen and the pull-to-refresh gesture on the
 * content screen. Network state and the clock are driven through Device and AppTest helpers, and
 * pull synthesises the touch gesture.
 */
package org.garlevik.buildermarket;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OfflineAndRefreshTest extends AppTest {
    @Test public void theOfflineNoticeGivesWayToBackOnlineForThreeSeconds() throws Exception {
        Device.network(false);
        MainActivity activity = start(MainActivity.class, null);
        waitForText(activity, "You’re offline. Reconnect to load or send.");
        Device.network(true); settle();
        waitForText(activity, "Back online");
        // The notice still shows at 2900 ms and is gone by 3100 ms, which brackets the
        // three-second window.
        advance(2900);
        assertEquals(true, screen(activity).contains("Back online"));
        advance(200);
        assertEquals(false, screen(activity).contains("Back online"));
    }

    private void pull(View view, float dx, float dy, int end) {
        long now = SystemClock.uptimeMillis(); float x = 100, y = 100;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Sends twenty moves, 10 ms apart, each adding a twentieth of dx and dy; for a dy of 120
        // dp the tenth move sits 60 dp down.
        for (int step = 1; step <= 20; step++) view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, x + dx * step / 20, y + dy * step / 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, end, x + dx, y + dy, 0));
        settle();
    }

    @Test public void onlyAFullDownwardPullFromTheTopRefreshes() throws Exception {
        signIn();
        ContentActivity activity = start(ContentActivity.class, null);
        waitForText(activity, "My brick oven");
        View scroll = activity.scroll; int dp = NativeUi.dp(activity, 1);
        // None of these three pulls refresh: a 60 dp pull, a 100 dp pull drifting 80 dp sideways,
        // and a 120 dp pull ending in a cancel. Only the initial my_content request is counted.
        pull(scroll, 0, 60 * dp, MotionEvent.ACTION_UP);
        pull(scroll, 80 * dp, 100 * dp, MotionEvent.ACTION_UP);
        pull(scroll, 0, 120 * dp, MotionEvent.ACTION_CANCEL);
        settle();
        assertEquals(1, server.received("my_content").size());
        pull(scroll, 0, 120 * dp, MotionEvent.ACTION_UP);
        until("refresh", () -> server.received("my_content").size() == 2);
    }
}
