/*
 * Builds follow buttons for a builder and keeps every live button for the same builder in step.
 * Each button is registered with the builder id and the JSON state it was built from. A click
 * posts a follow or unfollow request on the activity's io executor. The reply is applied on the
 * activity's handler, which rewrites the shared state and restyles every button bound to that id.
 * The icon variant is a follow button tagged so that these updates restyle it as an icon.
 */
package org.garlevik.buildermarket;

import android.content.res.ColorStateList;

import androidx.appcompat.widget.TooltipCompat;

import com.google.android.material.button.MaterialButton;

import java.util.WeakHashMap;

import org.json.JSONObject;

final class SocialUi {
    /**
     * Static and weak-keyed, so buttons from any screen share it, and entries go away once a
     * button is no longer referenced elsewhere.
     */
    private static final WeakHashMap<MaterialButton, Binding> buttons = new WeakHashMap<>();

    private static final class Binding {
        final int id;
        final JSONObject state;

        Binding(int id, JSONObject state) {
            this.id = id;
            this.state = state;
        }
    }

    /**
     * Every bound button for this builder is updated, not only the one tapped. Writing into the
     * bound state matters: it is the same object the click handler reads, so the next tap sends
     * the opposite action.
     */
    private static void update(int id, JSONObject to) throws Exception {
        for (var entry : buttons.entrySet()) {
            if (entry.getValue().id != id) {
                continue;
            }
            var state = entry.getValue().state;
            state.put("following", to.optBoolean("following")).put("follow_label", to.optString("follow_label"));
            var button = entry.getKey();
            if (button != null) {
                button.setText(to.optString("follow_label"));
                button.setContentDescription(to.optString("follow_label"));
                button.setBackgroundTintList(ColorStateList.valueOf(to.optBoolean("following") ? 0xff382b3d : NativeUi.RED));
                // For icon buttons, the call below overrides the text, description and tint set
                // just above with the icon style.
                if ("icon_follow".equals(button.getTag())) {
                    styleFollowIcon(button, state);
                }
            }
        }
    }

    /**
     * The tag is set before styling so that later updates through update recognise this button and
     * keep it an icon.
     */
    static MaterialButton followIcon(NativeActivity activity, int builderId, JSONObject follow) {
        var button = follow(activity, builderId, follow, null);
        button.setTag("icon_follow");
        styleFollowIcon(button, follow);
        return button;
    }

    private static void styleFollowIcon(MaterialButton button, JSONObject follow) {
        var following = follow.optBoolean("following");
        button.setText("");
        button.setIconResource(following ? R.drawable.ic_following : R.drawable.ic_follow);
        button.setIconSize(NativeUi.dp(button.getContext(), 22));
        button.setIconTint(ColorStateList.valueOf(0xfff4f4f6));
        button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        button.setIconPadding(0);
        button.setPadding(NativeUi.dp(button.getContext(), 13), 0, NativeUi.dp(button.getContext(), 13), 0);
        button.setInsetTop(0);
        button.setInsetBottom(0);
        button.setCornerRadius(NativeUi.dp(button.getContext(), 24));
        button.setBackgroundTintList(ColorStateList.valueOf(0xff201e26));
        button.setContentDescription(following ? "Following. Tap to unfollow" : "Follow builder");
        TooltipCompat.setTooltipText(button, following ? "Unfollow" : "Follow");
    }

    static MaterialButton follow(NativeActivity activity, int builderId, JSONObject follow, Runnable onFollowChanged) {
        // With no follow_label, the label falls back to "Following" or "Follow" from the following
        // flag. The empty click action is replaced by the listener set below.
        var button = NativeUi.button(
                activity,
                follow.optString("follow_label", follow.optBoolean("following") ? "Following" : "Follow"),
                () -> {},
                !follow.optBoolean("following")
        );
        buttons.put(button, new Binding(builderId, follow));
        button.setTextSize(12);
        button.setMinHeight(NativeUi.dp(activity, 40));
        button.setContentDescription(follow.optString("follow_label", "Follow builder"));
        button.setOnClickListener(view -> {
            // A user id of 0 counts as signed out, and no request is sent.
            if (activity.api.userId() == 0) {
                activity.toast("Sign in to follow builders.");
                return;
            }
            // Disabled while the request runs to stop repeat taps; it is re-enabled on both the
            // success and the failure path.
            button.setEnabled(false);
            activity.io.execute(() -> {
                try {
                    var response = activity.api.post("follow", ApiClient.params(
                            "target", String.valueOf(builderId),
                            "active", follow.optBoolean("following") ? "0" : "1"));
                    activity.handler.post(() -> {
                        try {
                            update(builderId, response);
                            if (onFollowChanged != null) {
                                onFollowChanged.run();
                            }
                        } catch (Exception ignored) {
                        }
                        button.setEnabled(true);
                    });
                } catch (Exception e) {
                    activity.handler.post(() -> {
                        button.setEnabled(true);
                        activity.toast(e.getMessage());
                    });
                }
            });
        });
        return button;
    }
}
