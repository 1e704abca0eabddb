/*
 * Builds the dark-themed pieces of the studio screen on top of the NativeUi helpers. There is an
 * optional description block under a heading, a rounded gradient card, a tappable dashed media
 * picker and an empty-state panel. The empty-state panel changes its wording for a search with no
 * results and draws an Artwork view. Every builder takes its Context from the container or caller.
 * Each one either returns a view for the caller to place or appends directly to the given
 * LinearLayout.
 */
package org.garlevik.buildermarket;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class StudioUi {
    static void heading(LinearLayout root, String eyebrow, String title, String subtitle) {
        Context context = root.getContext();
        root.addView(NativeUi.text(context, eyebrow, 11, 0xFFFF8CA6, true));
        root.addView(NativeUi.text(context, title, 26, 0xFFF4F4F6, true));

        // An empty subtitle adds neither the description text nor the 12 dp gap after it.
        if (!subtitle.isEmpty()) {
            TextView description = NativeUi.text(context, subtitle, 13, 0xFFBDB5C5, false);
            root.addView(description);
            NativeUi.gap(root, 12);
        }

    }

    /**
     * Starts from NativeUi.card and then replaces its background with a top-left to bottom-right
     * two-colour gradient, a 12 dp corner radius and a 1 dp border.
     */
    static LinearLayout surface(Context context) {
        LinearLayout layout = NativeUi.card(context);
        GradientDrawable background = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[] {0xFF24212B, 0xFF1C1A22}
        );
        background.setCornerRadius(NativeUi.dp(context, 12));
        background.setStroke(NativeUi.dp(context, 1), 0xFF3A3542);
        layout.setBackground(background);
        return layout;
    }

    static View picker(Context context, Runnable action) {
        LinearLayout layout = NativeUi.row(context);
        // The padding is set before the background, and it stays in effect because setBackground
        // on a GradientDrawable without padding does not reset it.
        layout.setPadding(NativeUi.dp(context, 18), NativeUi.dp(context, 22), NativeUi.dp(context, 18), NativeUi.dp(context, 22));

        GradientDrawable background = NativeUi.background(0xFF28202E, 18, context);
        // The last two arguments make the 1 dp border dashed, with 5 dp dashes and 4 dp gaps, so
        // the box reads as a drop target.
        background.setStroke(NativeUi.dp(context, 1), 0xFF71526A,
            NativeUi.dp(context, 5), NativeUi.dp(context, 4));
        layout.setBackground(background);

        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.ic_gallery);
        icon.setImageTintList(ColorStateList.valueOf(0xFFF5B3CE));
        icon.setPadding(NativeUi.dp(context, 12), NativeUi.dp(context, 12), NativeUi.dp(context, 12), NativeUi.dp(context, 12));
        icon.setBackground(NativeUi.background(0xFF452B3C, 15, context));
        layout.addView(icon, new LinearLayout.LayoutParams(NativeUi.dp(context, 52), NativeUi.dp(context, 52)));

        LinearLayout copy = NativeUi.column(context);
        copy.setPadding(NativeUi.dp(context, 14), 0, 0, 0);
        TextView title = NativeUi.text(context, "Add photos or a video", 16, 0xFFF4F4F6, true);
        copy.addView(title);
        NativeUi.gap(copy, 4);
        TextView subtitle = NativeUi.text(context, "Choose from your device", 12, 0xFFBDB5C5, false);
        copy.addView(subtitle);
        // Width 0 with weight 1 makes the text column take all the row width left after the 52 dp
        // icon, so long text wraps instead of pushing past the edge.
        layout.addView(copy, new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1
        ));

        // The whole row is the click target, and the View argument is ignored so the caller's
        // Runnable receives no parameters. Focusable plus a content description let keyboard and
        // screen-reader users reach the same action.
        layout.setOnClickListener(value -> action.run());
        layout.setFocusable(true);
        layout.setContentDescription("Add photos or a video from your device");
        return layout;
    }

    /**
     * Appends one centred panel to the container and does not clear it first, so the caller must
     * empty the container beforehand to avoid stacking panels. The searching flag picks every text
     * and the button label, and action runs whichever button is shown (clear search or create
     * post).
     */
    static void empty(LinearLayout container, boolean searching, Runnable action) {
        Context context = container.getContext();
        LinearLayout layout = NativeUi.column(context);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(NativeUi.dp(context, 18), NativeUi.dp(context, 20),
            NativeUi.dp(context, 18), NativeUi.dp(context, 28));

        Artwork art = new Artwork(context);
        // A 110×105 dp box keeps nearly the 190×180 proportion that Artwork's drawing coordinates
        // assume, so the scale in onDraw barely distorts it.
        layout.addView(art, new LinearLayout.LayoutParams(
            NativeUi.dp(context, 110),
            NativeUi.dp(context, 105)
        ));

        NativeUi.gap(layout, 24);
        layout.addView(NativeUi.label(context, searching ? "TRY ANOTHER SEARCH" : "MADE BY YOU"));

        NativeUi.gap(layout, 12);
        TextView title = NativeUi.text(context,
            searching ? "Nothing found just yet." : "Give your work\na place to shine.",
            23, 0xFFF4F4F6, true);
        title.setGravity(Gravity.CENTER);
        title.setLetterSpacing(-0.035f);
        layout.addView(title);

        NativeUi.gap(layout, 14);
        TextView body = NativeUi.text(context,
            searching
                ? "Try another caption or clear your search."
                : "Share a moment, show a product, or tell your story. Your posts and their progress will live here.",
            14, 0xFFBDB5C5, false);
        body.setGravity(Gravity.CENTER);
        layout.addView(body);

        NativeUi.gap(layout, 18);
        View cta = NativeUi.button(context,
            searching ? "Clear search" : "＋ Create your first post",
            action, true);
        layout.addView(cta);

        NativeUi.gap(layout, 16);
        TextView helper = NativeUi.text(context,
            "Photos   ·   Videos   ·   Updates",
            11, 0xFF95869F, false);
        layout.addView(helper);

        container.addView(layout);
    }

    /**
     * Draws a fixed illustration in a 190×180 unit design space that onDraw scales to whatever
     * size the view is given.
     */
    static final class Artwork extends View {
        /**
         * A single Paint is reused on every draw, so its style and colour carry over between calls
         * and each drawing step must set what it needs.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Artwork(Context context) {
            super(context);
            // The illustration is decorative, so accessibility services skip it and read the
            // surrounding text instead.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Maps design units to pixels on each axis separately. For example, a 330×315 px view
            // gives scale factors 330/190≈1.74 and 315/180=1.75.
            canvas.scale(getWidth() / 190f, getHeight() / 180f);

            canvas.save();
            // Each card is rotated about its own centre, and the save/restore pair keeps the
            // rotation from leaking into the next shape.
            canvas.rotate(-13f, 75f, 85f);
            paint.setColor(0xFF2D2537);
            canvas.drawRoundRect(24f, 20f, 132f, 158f, 19f, 19f, paint);
            canvas.restore();

            canvas.save();
            canvas.rotate(9f, 111f, 85f);
            paint.setColor(0xFF392838);
            canvas.drawRoundRect(61f, 15f, 169f, 153f, 19f, 19f, paint);

            // The frame and the play triangle are drawn as outlines inside the second card's
            // rotation, so they tilt with that card.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setColor(0xFFE8A5C3);
            canvas.drawRoundRect(88f, 42f, 142f, 96f, 12f, 12f, paint);
            Path play = new Path();
            play.moveTo(108f, 56f);
            play.lineTo(126f, 69f);
            play.lineTo(108f, 82f);
            play.close();
            canvas.drawPath(play, paint);

            // Switching back to FILL matters beyond this frame: the shared Paint would otherwise
            // still be in STROKE style when the next onDraw fills the first card.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF705066);
            canvas.drawRoundRect(88f, 113f, 142f, 118f, 3f, 3f, paint);
            canvas.drawRoundRect(88f, 125f, 122f, 130f, 3f, 3f, paint);
            canvas.restore();

            // The badge is drawn after the outer restore of the rotations but still under the
            // scale, so it stays upright in the lower-right corner. The outer restore at the end
            // undoes that scale.
            paint.setColor(NativeUi.RED);
            canvas.drawCircle(162f, 150f, 23f, paint);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(2f);
            canvas.drawLine(152f, 150f, 172f, 150f, paint);
            canvas.drawLine(162f, 140f, 162f, 160f, paint);
            canvas.restore();
        }
    }
}
