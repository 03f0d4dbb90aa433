/*
 * Builds a toast-style view: a vertical layout with a rounded, partly transparent dark background
 * that centres one white text line. Every constructor funnels into init, which converts the dp
 * constants to pixels for the current screen density and creates the single text child that
 * setText later updates. When attached to a window, it adds side margins only if the parent gave
 * none. When measured, it narrows the available width to a fixed cap while keeping the parent's
 * measure mode.
 */
package com.zalvovan.util.internal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ToastView extends LinearLayout {
    private TextView textView;

    private static final float TEXT_SIZE_SP = 16.0f;
    private static final int TEXT_COLOR = Color.WHITE;
    /**
     * parseColor reads the eight-digit form as alpha followed by red, green and blue, so this
     * background is drawn partly transparent.
     */
    private static final int BACKGROUND_COLOR = Color.parseColor("#CC2E3133");
    private static final float MAX_WIDTH_DP = 300.0f;
    private static final float HORIZONTAL_PADDING_DP = 26.0f;
    private static final float VERTICAL_PADDING_DP = 13.0f;
    private static final float ELEVATION_DP = 2.0f;
    private static final float HORIZONTAL_MARGIN_DP = 16.0f;
    private static final float BACKGROUND_RADIUS_DP = 24.0f;

    public ToastView(Context context) {
        super(context);
        init();
    }

    public ToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ToastView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Multiplies by the screen density and rounds to the nearest pixel; for example, 26dp at
     * density 2.75 gives 71.5, which rounds to 72px.
     */
    private int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * displayMetrics.density);
    }

    private Drawable createBackgroundDrawable() {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dpToPx(getContext(), BACKGROUND_RADIUS_DP));
        background.setColor(BACKGROUND_COLOR);
        return background;
    }

    /**
     * Must run before setText, since textView is only assigned here.
     */
    private void init() {
        setOrientation(VERTICAL);
        setBackground(createBackgroundDrawable());
        int horizontalPadding = dpToPx(getContext(), HORIZONTAL_PADDING_DP);
        setElevation(dpToPx(getContext(), ELEVATION_DP));
        // Only horizontal padding goes on the container; the vertical padding is applied to the
        // text view below, so the pill's height follows the text's padded height.
        setPadding(horizontalPadding, 0, horizontalPadding, 0);
        setGravity(Gravity.CENTER);

        textView = new TextView(getContext());
        textView.setVisibility(VISIBLE);
        textView.setPadding(0, dpToPx(getContext(), VERTICAL_PADDING_DP), 0, dpToPx(getContext(), VERTICAL_PADDING_DP));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        textView.setTextColor(TEXT_COLOR);
        addView(textView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Apply default horizontal margins only when none were set by the parent layout
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
            // A non-zero margin on any one side counts as explicitly set and leaves all four
            // margins unchanged.
            if (marginParams.leftMargin == 0 && marginParams.topMargin == 0 && marginParams.rightMargin == 0 && marginParams.bottomMargin == 0) {
                int horizontalMarginPx = dpToPx(getContext(), HORIZONTAL_MARGIN_DP);
                marginParams.setMargins(horizontalMarginPx, 0, horizontalMarginPx, 0);
                // Reassigning the mutated params makes the view lay itself out again with the new
                // margins.
                setLayoutParams(marginParams);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Cap the width at MAX_WIDTH_DP
        int maxWidthPx = dpToPx(getContext(), MAX_WIDTH_DP);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int adjustedWidthSpec = widthMeasureSpec;
        // At density 2 the cap is 600px, so a parent offering 1080px is reduced to 600 with the
        // same mode. A spec of size 0 (common with UNSPECIFIED) fails the comparison and passes
        // through unchanged.
        if (maxWidthPx > 0 && maxWidthPx < widthSize) {
            adjustedWidthSpec = MeasureSpec.makeMeasureSpec(maxWidthPx, MeasureSpec.getMode(widthMeasureSpec));
        }
        super.onMeasure(adjustedWidthSpec, heightMeasureSpec);
    }
}
