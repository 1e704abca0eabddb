/*
 * The view helpers every native screen is built from: dark surfaces near 0xFF121116, light text
 * 0xFFF4F4F6 and muted text 0xFFBDB5C5, with RED as the one accent. Each helper makes a new view
 * for the caller to place; only gap appends to the layout it is given.
 */
package org.garlevik.buildermarket;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

/**
 * All helpers are static and make a fresh view each call, so callers never share one view between
 * layouts.
 */
final class NativeUi {
    /**
     * ARGB with full alpha; the same accent fills primary buttons, highlighted pills and the
     * navigation icons.
     */
    static final int RED = 0xFFE83A5C;

    static int dp(Context context, int value) {
        // Converts density-independent pixels to rounded pixels, so 12 at a density of 2.75 gives
        // 33.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    static TextView text(Context context, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value); view.setTextSize(sp); view.setTextColor(color);
        // Passing the current typeface keeps its family and changes only the style to bold.
        if (bold) view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
        return view;
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context); layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context); layout.setOrientation(LinearLayout.HORIZONTAL);
        // Centres children vertically, so buttons and icons of different heights line up in one
        // row.
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * The spacer runs along the layout's orientation: a height in a column, a width in a row.
     */
    static void gap(LinearLayout layout, int size) {
        boolean vertical = layout.getOrientation() == LinearLayout.VERTICAL;
        // The cross size is a single pixel, so a 12 gap in a column is 1 px wide and 12 dp high.
        layout.addView(new View(layout.getContext()), new LinearLayout.LayoutParams(vertical ? 1 : dp(layout.getContext(), size), vertical ? dp(layout.getContext(), size) : 1));
    }

    static GradientDrawable background(int color, int radius, Context context) {
        // The radius is given in dp and converted here, so corners keep their look across screen
        // densities.
        GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(context, radius));
        return shape;
    }

    /**
     * Primary buttons are filled RED with white text; the others are a quieter dark fill with a
     * thin border.
     */
    static MaterialButton button(Context context, String label, Runnable action, boolean primary) {
        MaterialButton button = new MaterialButton(context);
        // setAllCaps(false) keeps each label's own case instead of the Material default of
        // capitals.
        button.setText(label); button.setAllCaps(false); button.setCornerRadius(dp(context, 14));
        button.setTextColor(primary ? Color.WHITE : 0xFFF4F4F6);
        button.setBackgroundTintList(ColorStateList.valueOf(primary ? RED : 0xFF2A2730));
        // Only secondary buttons get a 1 dp border; primary ones rely on the red fill.
        if (!primary) { button.setStrokeColor(ColorStateList.valueOf(0xFF4A4352)); button.setStrokeWidth(dp(context, 1)); }
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    static MaterialButton action(Context context, String label, int icon, Runnable action) {
        // Built as a secondary button and then stripped of its fill and the border button() added,
        // leaving a plain icon-and-text row.
        MaterialButton button = button(context, label, action, false);
        button.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT)); button.setStrokeWidth(0);
        button.setIconResource(icon); button.setIconTint(ColorStateList.valueOf(0xFFFF8CA6)); button.setIconSize(dp(context, 20));
        // Start gravity aligns icon and label to the leading edge, so actions read as a
        // left-aligned list.
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        return button;
    }

    static ImageButton icon(Context context, int icon, String description, Runnable action) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(icon); button.setContentDescription(description); button.setBackgroundColor(Color.TRANSPARENT);
        button.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        // The 12 dp padding on every side enlarges the touch area around the image.
        button.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    static TextInputEditText input(Context context, String hint, boolean multiline) {
        TextInputEditText input = new TextInputEditText(context);
        input.setHint(hint); input.setTextColor(0xFFF4F4F6); input.setHintTextColor(0xFF95869F);
        // Multiline fields also capitalise sentences; callers such as account() may replace this
        // type afterwards.
        input.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES : 0));
        input.setSingleLine(!multiline);
        return input;
    }

    static LinearLayout card(Context context) {
        LinearLayout card = column(context);
        card.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
        card.setBackground(background(0xFF201E26, 18, context));
        // The params are set on the card itself, so a plain addView keeps the full width and the
        // 14 dp bottom margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.bottomMargin = dp(context, 14); card.setLayoutParams(params);
        return card;
    }

    static TextView label(Context context, String value) {
        // Letter spacing is in ems, so 0.08 adds about a twelfth of the text size between letters.
        TextView label = text(context, value, 11, 0xFFFF8CA6, true); label.setLetterSpacing(0.08f);
        return label;
    }

    static TextView pill(Context context, String value, boolean highlighted) {
        TextView pill = text(context, value, 12, highlighted ? Color.WHITE : 0xFFBDB5C5, true);
        pill.setPadding(dp(context, 10), dp(context, 4), dp(context, 10), dp(context, 4));
        // Highlighted pills get white text on red; others get muted text on a dark fill.
        pill.setBackground(background(highlighted ? RED : 0xFF2B2731, 12, context));
        return pill;
    }

    static TextView avatar(Context context, String name) {
        // offsetByCodePoints takes the whole first character even when it spans two chars;
        // Locale.ROOT keeps uppercasing independent of the device language, and an empty name
        // shows "?".
        TextView avatar = text(context, name.isEmpty() ? "?" : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(java.util.Locale.ROOT), 22, Color.WHITE, true);
        avatar.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable(); circle.setShape(GradientDrawable.OVAL); circle.setColor(0xFF582A40); avatar.setBackground(circle);
        return avatar;
    }

    /**
     * A verified builder gets the ic_verified mark after the name; any other gets no mark, so a
     * reused view loses an earlier one.
     */
    static void applyIdentity(TextView view, String name, JSONObject item) {
        view.setText(name);
        // A missing or false "verified" flag, or a drawable that fails to load, leaves mark null.
        Drawable mark = item.optBoolean("verified") ? AppCompatResources.getDrawable(view.getContext(), R.drawable.ic_verified) : null;
        // The mark is sized square to the text size in pixels, so it scales with the font.
        if (mark != null) { int size = Math.round(view.getTextSize()); mark.setBounds(0, 0, size, size); view.setCompoundDrawablePadding(dp(view.getContext(), 4)); }
        // The relative end slot places the mark after the name in both left-to-right and
        // right-to-left layouts.
        view.setCompoundDrawablesRelative(null, null, mark, null);
        view.setContentDescription(mark == null ? name : name + ", verified builder");
    }

    static TextView builderName(Context context, JSONObject item, String key, int sp, int color) {
        TextView name = text(context, "", sp, color, true);
        // A missing key gives an empty name, not null.
        applyIdentity(name, item.optString(key), item);
        return name;
    }
}
