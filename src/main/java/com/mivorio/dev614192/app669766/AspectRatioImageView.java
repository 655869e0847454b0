/*
 * Sizes an ImageView so its drawable keeps its own width-to-height proportion. The constructor
 * reads the fit flags, an optional ancestor id and two fractions from XML attributes once.
 * onMeasure then caps the available content size at a fraction of the matching ancestor's size. It
 * sets one or both dimensions from the drawable's intrinsic aspect ratio and hands them to
 * ImageView as EXACTLY specs. With no drawable, no fit flag or no positive intrinsic size, it
 * measures like a plain ImageView.
 */
package com.mivorio.dev614192.app669766;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
        extends ImageView {
    /**
     * Id of the ancestor whose size bounds this view; -1 means none, and then the ancestor search
     * is skipped.
     */
    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;
    private final boolean fitWidth;
    private final boolean fitHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // fit is a bit set: 1 means fit width and 2 means fit height, so 3 sets both. The
        // default 0 measures like a plain ImageView.
        this.fitWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x1) == 1);
        this.fitHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x2) == 2);
        this.ratioViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        // Both fractions default to 1.0; when both stay 1.0 the ancestor cap is skipped even if an
        // id is set.
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is removed so sizes and ratios apply to the content area, and it is added back
        // to the final sizes.
        int horizontalPaddingOffset = getPaddingLeft() + getPaddingRight();
        int verticalPaddingOffset = getPaddingTop() + getPaddingBottom();

        double suggestedWidth = width - horizontalPaddingOffset;
        double suggestedHeight = height - verticalPaddingOffset;

        // Limit the available size to a fraction of the ancestor with ratioViewId.
        if (ratioViewId != -1) {
            if ((widthRatio != 1.0D) || (heightRatio != 1.0D)) {
                // Walks up the parents and skips any that are not Views; the loop ends at the
                // first id match or when getParent returns null.
                for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                    if ((parent instanceof View)) {
                        View parentView = (View) parent;
                        if (parentView.getId() == ratioViewId) {
                            ViewGroup.LayoutParams params = parentView.getLayoutParams();
                            if (params != null) {
                                // A positive layout width is used as given, while MATCH_PARENT and
                                // WRAP_CONTENT are negative and fall back to the last measured
                                // width. Example: width 400, ratio 0.5 and 20 padding give 180.
                                double ratioSuggestedWidth = params.width > 0 ? params.width * widthRatio - horizontalPaddingOffset : widthRatio * parentView
                                        .getMeasuredWidth() - horizontalPaddingOffset;

                                double ratioSuggestedHeight = params.height > 0 ? params.height * heightRatio - verticalPaddingOffset : heightRatio * parentView
                                        .getMeasuredHeight() - verticalPaddingOffset;

                                // The cap only ever lowers a size, and only when the capped value
                                // is positive.
                                if ((ratioSuggestedHeight > 0) && (suggestedHeight > ratioSuggestedHeight)) {
                                    suggestedHeight = ratioSuggestedHeight;
                                }
                                if ((ratioSuggestedWidth > 0) && (suggestedWidth > ratioSuggestedWidth)) {
                                    suggestedWidth = ratioSuggestedWidth;
                                }
                            }
                            // Stops at the nearest ancestor with the id, even when it has no
                            // layout params.
                            break;
                        }
                    }
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Uses the smaller scale so the drawable fits both bounds. Example: 300x300 available
            // and a 200x100 drawable give scales 1.5 and 3, so 1.5 is used and the result is
            // 300x150 plus padding.
            if (this.fitWidth && this.fitHeight) {
                double dWidth = drawable.getIntrinsicWidth();
                double dHeight = drawable.getIntrinsicHeight();

                if ((dWidth > 0) && (dHeight > 0)) {
                    // Math.abs keeps the factor non-negative when padding exceeds the spec size.
                    double widthRatio = Math.abs(suggestedWidth / dWidth);
                    double heightRatio = Math.abs(suggestedHeight / dHeight);
                    double ratio = Math.min(widthRatio, heightRatio);

                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    width = (int) (dWidth * ratio + 0.5D) + horizontalPaddingOffset;
                    height = (int) (dHeight * ratio + 0.5D) + verticalPaddingOffset;

                    // Both sizes go to the parent class as EXACTLY, so it must take them.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec
                            .makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.fitWidth) {
                double dWidth = drawable.getIntrinsicWidth();
                double dHeight = drawable.getIntrinsicHeight();
                // Requiring a positive intrinsic width avoids division by zero and drawables with
                // no intrinsic size.
                if (dWidth > 0) {
                    double suggestedHeightWithRatio = suggestedWidth * dHeight / dWidth;
                    height = (int) (suggestedHeightWithRatio + 0.5D) + verticalPaddingOffset;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.fitHeight) {
                double dWidth = drawable.getIntrinsicWidth();
                double dHeight = drawable.getIntrinsicHeight();

                if (dHeight > 0) {
                    double suggestedWidthWithRatio = suggestedHeight * dWidth / dHeight;
                    width = (int) (suggestedWidthWithRatio + 0.5D) + horizontalPaddingOffset;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
