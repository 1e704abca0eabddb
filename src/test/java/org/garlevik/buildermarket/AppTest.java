/*
 * Base class for Robolectric tests of the app. Before each test it installs a reseeded
 * StandInServer, clears the ApiClient singleton, turns the network on and sets up a WorkManager
 * that runs workers on a single background thread. Tests then start activities, drive the main
 * looper with settle, until, waitForText or advance, find views by their shown text, hint or
 * content description, tap them or dialog rows, and read the requests the server recorded, through
 * server or last.
 */
package org.garlevik.buildermarket;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts each test on a reseeded stand-in server with a fresh ApiClient and a working network. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Replaced before every test, so one test's recorded requests never show up in the next.
     */
    protected StandInServer server;

    @Before public void startStandIns() throws Exception {
        server = ServerRoute.install();
        // Cleared after the server is installed so the first api() call builds a client with no
        // state left from an earlier test.
        java.lang.reflect.Field instance = ApiClient.class.getDeclaredField("instance"); instance.setAccessible(true); instance.set(null, null);
        Device.network(true);
        // Workers run on their own thread, as on a phone; queued work waits for the test driver.
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(), new androidx.work.Configuration.Builder().setExecutor(java.util.concurrent.Executors.newSingleThreadExecutor()).build());
    }

    /**
     * Returns the one shared client; it is rebuilt only after the singleton field is cleared.
     */
    protected ApiClient api() { return ApiClient.get(RuntimeEnvironment.getApplication()); }

    protected void signIn(String email, String password) throws Exception { api().post("login", ApiClient.params("email", email, "password", password)); }
    protected void signIn() throws Exception { signIn(StandInServer.EMAIL, StandInServer.PASSWORD); }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // A null intent starts the activity bare; otherwise setClass points the given intent at
        // the type while keeping its extras.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent == null ? new Intent(RuntimeEnvironment.getApplication(), type) : intent.setClass(RuntimeEnvironment.getApplication(), type));
        // setup drives the activity through create, start and resume before settle lets its first
        // requests return.
        T activity = controller.setup().get(); settle(); return activity;
    }

    /** Gives the activity's window input focus, as the phone's window manager does. */
    static void focus(Activity activity) {
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
    }

    /** Runs the main looper and lets background requests come back for a moment. */
    protected void settle() { for (int i = 0; i < 12; i++) { shadowOf(Looper.getMainLooper()).idle(); sleep(25); } shadowOf(Looper.getMainLooper()).idle(); }

    protected void until(String what, BooleanSupplier condition) {
        // Polls up to 400 times at 25 ms, about ten seconds, running the main looper before each
        // check so posted results land.
        for (int i = 0; i < 400; i++) { shadowOf(Looper.getMainLooper()).idle(); if (condition.getAsBoolean()) return; sleep(25); }
        fail("Timed out waiting for " + what);
    }

    /**
     * Moves the looper's clock forward and runs tasks due by then, without real waiting.
     */
    protected void advance(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    static void sleep(long millis) { try { Thread.sleep(millis); } catch (InterruptedException e) { throw new IllegalStateException(e); } }

    /** Every shown text, hint and content description under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>(); collect(view, out, false); return out;
    }

    private static void collect(View view, List<String> out, boolean hidden) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // An EditText contributes both its text and its hint; empty text is left out.
        if (view instanceof TextView) { CharSequence text = ((TextView) view).getText(); if (text.length() > 0) out.add(text.toString()); if (view instanceof EditText && ((EditText) view).getHint() != null) out.add(((EditText) view).getHint().toString()); }
        if (view.getContentDescription() != null) out.add(view.getContentDescription().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out, hidden);
    }

    static String screen(Activity activity) { return String.join("\n", texts(activity.getWindow().getDecorView())); }

    protected void waitForText(Activity activity, String text) {
        // On timeout the failure lists everything on screen and every request the server received.
        for (int i = 0; i < 400; i++) { shadowOf(Looper.getMainLooper()).idle(); if (screen(activity).contains(text)) return; sleep(25); }
        fail("No \"" + text + "\" on screen:\n" + screen(activity) + "\nrequests: " + server.received);
    }

    /** Shown views whose text or content description equals the label, in layout order. */
    static void matches(View root, String label, List<View> out) {
        if (root.getVisibility() != View.VISIBLE) return;
        // Matching is exact equality on the text or the content description, so a partial label
        // finds nothing.
        if ((root instanceof TextView && label.equals(((TextView) root).getText().toString())) || (root.getContentDescription() != null && label.equals(root.getContentDescription().toString()))) out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) matches(((ViewGroup) root).getChildAt(i), label, out);
    }

    /** The first clickable match, else the clickable parent of the first match. */
    static View find(Activity activity, String label) { return find(activity.getWindow().getDecorView(), label); }

    static View find(View root, String label) {
        List<View> all = new ArrayList<>(); matches(root, label, all);
        for (View view : all) if (view.isClickable()) return view;
        // Walks up from each match to the nearest clickable or long-clickable ancestor, so a label
        // inside a card taps the card.
        for (View view : all) for (View up = view; up != null; up = up.getParent() instanceof View ? (View) up.getParent() : null) if (up.isClickable() || up.isLongClickable()) return up;
        throw new AssertionError("No \"" + label + "\" to tap:\n" + String.join("\n", texts(root.getRootView())));
    }

    protected void click(Activity activity, String label) { find(activity, label).performClick(); settle(); }

    /** Long-presses the view that holds the text shown as label. */
    protected void longPress(Activity activity, String label) {
        // Uses the first match only and long-presses its direct parent.
        List<View> all = new ArrayList<>(); matches(activity.getWindow().getDecorView(), label, all);
        ((View) all.get(0).getParent()).performLongClick(); settle();
    }

    /**
     * Counts exact matches only, so "Reply" does not count "Reply all".
     */
    static int count(Activity activity, String text) { int n = 0; for (String shown : texts(activity.getWindow().getDecorView())) if (shown.equals(text)) n++; return n; }

    static EditText input(View root, String hint) {
        if (root instanceof EditText && hint.contentEquals(((EditText) root).getHint())) return (EditText) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) { EditText found = input(((ViewGroup) root).getChildAt(i), hint); if (found != null) return found; }
        return null;
    }

    /**
     * Fails the test instead of returning null when no input has that hint.
     */
    static EditText input(Activity activity, String hint) { EditText found = input(activity.getWindow().getDecorView(), hint); assertTrue("No input " + hint, found != null); return found; }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    static View dialogView() { return dialog().getWindow().getDecorView(); }

    protected void tap(View root, String label) { find(root, label).performClick(); settle(); }

    /** Every view of that type under root, in layout order. */
    static <T> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** The first view of that type under root, or null. */
    static <T> T first(View root, Class<T> type) { List<T> found = all(root, type); return found.isEmpty() ? null : found.get(0); }

    /** Taps the row of the latest list dialog that reads label. */
    protected void choose(String label) {
        ListView list = ((AlertDialog) dialog()).getListView();
        // Rows match by prefix, so the first row starting with the label is tapped; the click
        // passes the row index as both position and id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i).toString().startsWith(label)) { list.performItemClick(list.getAdapter().getView(i, null, list), i, i); settle(); return; }
        throw new AssertionError("No row " + label);
    }

    /**
     * which is a dialog button constant such as DialogInterface.BUTTON_POSITIVE.
     */
    protected void press(int which) { ((AlertDialog) dialog()).getButton(which).performClick(); settle(); }

    protected JSONObject last(String op) throws Exception {
        // The newest request of that op; the test fails when none was sent.
        List<JSONObject> all = server.received(op); if (all.isEmpty()) throw new AssertionError("No " + op + " request"); return all.get(all.size() - 1);
    }
}
