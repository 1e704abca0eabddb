/*
 * A ScrollView that turns a downward pull, begun while the list is already at its top, into a
 * refresh gesture. onInterceptTouchEvent decides at the down event whether a pull is possible,
 * then takes over the gesture once the finger has moved far enough and mostly vertically.
 * onTouchEvent then reports through hint whether the pull is past the release threshold, and on
 * release runs the refresh callback given to onRefresh.
 */
package org.garlevik.buildermarket;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

import java.util.function.Consumer;

final class RefreshScrollView extends ScrollView {
    private float startX;
    private float startY;
    private boolean eligible;
    private boolean dragging;
    private boolean armed;
    private Runnable refresh;
    private Consumer<Boolean> hint;

    RefreshScrollView(Context context) {
        super(context);
    }

    void onRefresh(Runnable refresh, Consumer<Boolean> hint) {
        this.refresh = refresh;
        this.hint = hint;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
            // Decided once per gesture: a pull can only start when the view cannot scroll further
            // up and a refresh callback has been set.
            eligible = !canScrollVertically(-1) && refresh != null;
            dragging = false;
            armed = false;
        }
        if (pulling(event)) {
            dragging = true;
            // Keeps ancestors from intercepting the rest of this gesture once the pull is taken.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * For example, 30dp down with 10dp sideways passes, since 30 > 28 and 30 > 10 × 1.5 = 15.
     * A more diagonal drag is left to normal scrolling.
     */
    private boolean pulling(MotionEvent event) {
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && eligible
                && event.getY() - startY > NativeUi.dp(getContext(), 28)
                && event.getY() - startY > Math.abs(event.getX() - startX) * 1.5f;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once the ScrollView itself starts a drag past the touch slop, or when no child took the
        // down event, moves come here instead of to onInterceptTouchEvent, so a pull is taken
        // here too.
        if (!dragging && pulling(event)) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Recomputed on every move, so pulling back above 88dp disarms the refresh again.
            armed = event.getY() - startY > NativeUi.dp(getContext(), 88);
            if (hint != null) {
                hint.accept(armed);
            }
            return true;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_UP
                && event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
            return true;
        }
        // Only a lift while armed refreshes; a cancel just resets the state and clears the hint.
        var shouldRefresh = armed && event.getActionMasked() == MotionEvent.ACTION_UP;
        dragging = false;
        armed = false;
        if (hint != null) {
            hint.accept(false);
        }
        if (shouldRefresh && refresh != null) {
            performClick();
            refresh.run();
        }
        return true;
    }
}
