/*
 * Builds the app's views in code, with no layout files or themes. A Ui holds one Context, and each
 * method returns a new view or a new layout-params object. Styling uses fixed colours, and sizes
 * are given in dp, converted through dp, or in sp for text. Callers assemble the pieces
 * themselves; for example, a card holds a heading, fields and buttons, and listRow lines up an
 * icon, a text column and a trailing control.
 */
package com.weldetec.phone;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Builds the app's plain views: dark cards, light text, rounded controls. */
final class Ui {
    private final Context context;

    Ui(Context context) {
        this.context = context;
    }

    /**
     * Multiplies by the screen density and rounds to the nearest pixel: at density 2.75, dp(16) is
     * 44 and dp(1) is 3.
     */
    int dp(int v) {
        return Math.round(v * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Static because it needs no density: the width fills the parent and the height wraps the
     * content.
     */
    static LinearLayout.LayoutParams matchWidth() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns a new params object on each call, so views never share, and so never change, one
     * another's margins.
     */
    LinearLayout.LayoutParams gapTop(int gap) {
        LinearLayout.LayoutParams p = matchWidth();
        p.topMargin = dp(gap);
        return p;
    }

    /**
     * The radius is given in dp and converted here, so callers pass values such as 12 or 16.
     */
    GradientDrawable rounded(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        return d;
    }

    LinearLayout column() {
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    LinearLayout row() {
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    LinearLayout card() {
        LinearLayout l = column();
        l.setBackground(rounded(0xff161d27, 16));
        l.setPadding(dp(16), dp(16), dp(16), dp(16));
        return l;
    }

    /**
     * setTextSize with a bare number uses sp, so text follows the user's font scale while dp sizes
     * don't.
     */
    TextView text(String s, int sp, int color) {
        TextView t = new TextView(context);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    TextView title(String s) {
        TextView t = text(s, 24, 0xfff1f5f9);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    TextView heading(String s) {
        TextView t = text(s, 18, 0xfff1f5f9);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    TextView label(String s) {
        return text(s.toUpperCase(), 12, 0xff94a3b8);
    }

    TextView body(String s) {
        return text(s, 15, 0xffcbd5e1);
    }

    TextView link(String s, int color, View.OnClickListener listener) {
        TextView t = text(s, 14, color);
        t.setPadding(dp(6), dp(6), dp(6), dp(6));
        t.setOnClickListener(listener);
        return t;
    }

    /** kind 0 primary, 1 secondary, 2 danger; disabled buttons are greyed. */
    TextView button(String label, int kind, View.OnClickListener listener) {
        Button b = new Button(context);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(16);
        // Any kind other than 0 or 2 gets the secondary fill, not only kind 1.
        int fill = kind == 0 ? 0xff0ea5e9 : kind == 2 ? 0xffb91c1c : 0xff263142;
        StateListDrawable bg = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, and the empty set matches every
        // state, so the not-enabled entry must come first; reversed, a disabled button would keep
        // its fill.
        bg.addState(new int[] { -android.R.attr.state_enabled }, rounded(0xff334155, 12));
        bg.addState(new int[] {}, rounded(fill, 12));
        b.setBackground(bg);
        // Colours are matched in the same first-match order: grey text when disabled, white
        // otherwise.
        b.setTextColor(new android.content.res.ColorStateList(
                new int[][] { { -android.R.attr.state_enabled }, {} },
                new int[] { 0xff94a3b8, 0xffffffff }));
        b.setOnClickListener(listener);
        return b;
    }

    EditText field(String hint, int inputType) {
        EditText e = new EditText(context);
        e.setHint(hint);
        e.setInputType(inputType);
        e.setTextColor(0xfff1f5f9);
        e.setHintTextColor(0xff64748b);
        e.setBackground(rounded(0xff1c2430, 10));
        e.setPadding(dp(12), dp(10), dp(12), dp(10));
        return e;
    }

    static int passwordInput() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }

    static int emailInput() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    }

    View divider() {
        View v = new View(context);
        v.setBackgroundColor(0xff263142);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
        return v;
    }

    /** A round badge with a short text, e.g. an initial or a check mark. */
    TextView badge(String s, int textColor, int fill, int size) {
        // The text size is 40% of the badge size in sp, with integer division: size 36 gives 144 /
        // 10 = 14.
        TextView t = text(s, size * 4 / 10, textColor);
        t.setGravity(Gravity.CENTER);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(fill);
        t.setBackground(d);
        t.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return t;
    }

    View dot(int color, int size) {
        View v = new View(context);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        v.setBackground(d);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return v;
    }

    /** Placeholder logo: a blue rounded square with the app's initial. */
    TextView logo(int size) {
        // Text is half the size in sp and the corner radius a quarter in dp, both by integer
        // division: size 64 gives 32 sp text and a 16 dp radius.
        TextView t = text("W", size / 2, 0xffffffff);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        t.setBackground(rounded(0xff0ea5e9, size / 4));
        t.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return t;
    }

    /** An icon, a title with an optional detail, and a trailing control. */
    LinearLayout listRow(View icon, String title, String detail, View end) {
        LinearLayout r = row();
        // Only vertical padding here; the gaps beside the text come from the text column's own
        // side padding.
        r.setPadding(0, dp(10), 0, dp(10));
        // icon and end are optional, and a null leaves that slot out of the row.
        if (icon != null) r.addView(icon);
        LinearLayout texts = column();
        texts.setPadding(dp(12), 0, dp(12), 0);
        texts.addView(text(title, 15, 0xfff1f5f9));
        if (detail != null) texts.addView(text(detail, 13, 0xff94a3b8));
        // Zero width with weight 1 gives the text column all the space left after the icon and end
        // views, so a long title wraps instead of pushing the trailing control out.
        r.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (end != null) r.addView(end);
        return r;
    }
}
