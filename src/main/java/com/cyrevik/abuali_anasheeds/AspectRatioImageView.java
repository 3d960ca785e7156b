/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio. The constructor copies the
 * scaling flags, an optional ancestor id and two ratios from styled attributes into final fields.
 * onMeasure takes the content box from the measure specs minus padding, may shrink it to a
 * fraction of that ancestor's size, then picks a mode: fit the drawable inside the box, derive
 * height from width, or derive width from height. The result goes to ImageView's own measuring as
 * EXACTLY specs; without a drawable, a flag or a usable intrinsic size the incoming specs pass
 * through unchanged.
 */
package com.cyrevik.abuali_anasheeds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * With only this flag set the width spec is kept and the height follows from it; with both
     * flags set the drawable is fitted inside the box instead.
     */
    private final boolean isUseWidthForHeight;
    private final boolean isUseHeightForWidth;
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height, 1 by default; the ancestor cap is applied only
     * when at least one of them is not 1, so a parentId alone does nothing.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    } // end constructor

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray must be recycled after the last read, so every value is copied into a
        // field before recycle is called.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // scaleBy holds the flags: bit 0 = width, bit 1 = height
        isUseWidthForHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_scaleBy, 0) & 0x01) == 1;
        // A scaleBy of 3 sets both bits and so both flags; 0, the default, sets neither.
        isUseHeightForWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_scaleBy, 0) & 0x02) == 2;
        // An ancestor id of -1 turns the cap off.
        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        typedArray.recycle();
    } // end constructor

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPaddings = getPaddingLeft() + getPaddingRight();
        int verticalPaddings = getPaddingTop() + getPaddingBottom();
        double maxWidth = widthSize - horizontalPaddings;
        double maxHeight = heightSize - verticalPaddings;
        if (parentId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
            ViewParent parent = this.getParent();
            while (true) {
                // Above the top view the parent is the window's root, which is not a View.
                if (!(parent instanceof View)) {
                    break;
                }
                View parentView = (View) parent;
                if (parentView.getId() == parentId) {
                    ViewGroup.LayoutParams parentLayout = parentView.getLayoutParams();
                    if (parentLayout != null) {
                        // A positive fixed layout size is used directly; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's measured size from its last
                        // pass is used instead. Example: measured width 1000, widthRatio 0.5 and
                        // paddings 20 give 480.
                        double parentLayoutWidth =
                                ((parentLayout.width > 0) ? parentLayout.width : parentView.getMeasuredWidth()) * widthRatio - horizontalPaddings;
                        double parentLayoutHeight =
                                ((parentLayout.height > 0) ? parentLayout.height : parentView.getMeasuredHeight()) * heightRatio - verticalPaddings;
                        // The cap can only lower the box; a non-positive result, such as a ratio
                        // that leaves less than the padding, is ignored.
                        if(parentLayoutWidth > 0 && maxWidth > parentLayoutWidth) {
                            maxWidth = parentLayoutWidth;
                        }
                        if(parentLayoutHeight > 0 && maxHeight > parentLayoutHeight) {
                            maxHeight = parentLayoutHeight;
                        }
                    }
                    // The search stops at the first ancestor whose id matches, even when that
                    // ancestor has no layout params.
                    break;
                }
                parent = parentView.getParent();
            }
        }
        Drawable d = this.getDrawable();
        if (d != null) {
            if (isUseWidthForHeight && isUseHeightForWidth) {
                double origWidth = d.getIntrinsicWidth();
                double origHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, and with both sides UNSPECIFIED
                // there is no box to fit; then default measuring is used.
                if (origWidth > 0 && origHeight > 0
                        && (widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED)) {
                    // Fit inside the box keeping the aspect ratio; an UNSPECIFIED side does not
                    // bound it. Example: a 200x100 drawable in a 300x300 box gives min(1.5, 3) =
                    // 1.5, so 300x150.
                    double ratio = Math.min(
                            widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(maxWidth / origWidth),
                            heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(maxHeight / origHeight));
                    // Adding 0.5 before the int cast rounds to nearest, so 150.4 becomes 150 and
                    // 150.5 becomes 151; padding is added back because the specs include it.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((origWidth * ratio) + 0.5d) + horizontalPaddings, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) ((origHeight * ratio) + 0.5d) + verticalPaddings, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (isUseWidthForHeight) {
                double origWidth = d.getIntrinsicWidth();
                double origHeight = d.getIntrinsicHeight();
                if (origWidth > 0) {
                    // Height is maxWidth scaled by the drawable's height over width, whatever the
                    // width mode. Example: a 400x300 drawable with maxWidth 600 gives 450 plus
                    // vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((maxWidth * origHeight / origWidth) + 0.5d) + verticalPaddings, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (isUseHeightForWidth) {
                double origWidth = d.getIntrinsicWidth();
                double origHeight = d.getIntrinsicHeight();
                if (origHeight > 0) {
                    // Mirror of the width case: width is maxHeight times width over height, and
                    // the height spec passes through.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((maxHeight * origWidth / origHeight) + 0.5d) + horizontalPaddings, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    } // end onMeasure
} // end AspectRatioImageView
