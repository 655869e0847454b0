/*
 * An ImageView that tints its drawable with a colour filter picked from a ColorStateList for the
 * current drawable state, using SRC_IN unless setTint supplies another mode. The list comes from
 * the tintColor attribute at construction, or later from setTint. The colour is re-picked whenever
 * the drawable state changes and the list is stateful. A state with no matching entry in the list
 * falls back to transparent.
 */
package com.mivorio.dev614192.app669766;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * Both constructors set this before loadAttributes runs, so applyTint always has a mode to
     * use.
     */
    private PorterDuff.Mode tintMode;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.tintMode = PorterDuff.Mode.SRC_IN;
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        this.tintMode = PorterDuff.Mode.SRC_IN;
        loadAttributes(context, attrs, defaultStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            int color = tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
            setColorFilter(color, tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defaultStyle) {
        // A Resources.NotFoundException is swallowed, and the view keeps whatever tintList it had,
        // which is null during construction, so it draws untinted.
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defaultStyle, 0);
                // A colour resource reference yields a non-zero id and is resolved through
                // AppCompatResources. An inline colour value returns 0 and is read directly as a
                // list.
                int id = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);
                if (id != 0) {
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, id);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tintColor);
                }
                a.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException e) { }

    }

    public final void setTint(ColorStateList list, PorterDuff.Mode mode) {
        tintList = list;
        tintMode = mode;
        // Unlike applyTint, a null list here clears any existing filter, and a non-null list
        // forces a redraw explicitly.
        if (tintList != null) {
            int color = tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
            super.setColorFilter(color, mode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list yields the same colour for every state, so re-applying it would
        // change nothing.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
