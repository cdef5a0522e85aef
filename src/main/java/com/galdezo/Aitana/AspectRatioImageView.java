/*
 * Sizes an image view so its content area follows the drawable's intrinsic proportions, then adds
 * the padding back around the result. The constructor reads the styled attributes once into final
 * fields, and every measure pass uses them. First the incoming spec sizes minus padding give the
 * available area, which may then shrink to a fraction of a chosen ancestor's size. The chosen mode
 * then turns that area into EXACTLY specs for ImageView. When no mode applies, or the drawable has
 * no usable intrinsic size, the original specs go to ImageView unchanged.
 */
package com.galdezo.Aitana;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that keeps the aspect ratio of its drawable's intrinsic
 * width/height and can limit its size to a ratio of one of its parents.
 * <p>
 * Bit 1 of the ratio mode derives the height from the width, bit 2 derives
 * the width from the height; with both set the drawable is scaled to fit.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int targetParentId;
    /**
     * These are fractions of the ancestor's size that cap the content area; with both at 1.0 the
     * ancestor is not consulted even when a parent id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // The mode is read twice with default 0, so a missing attribute leaves both flags false
        // and the drawable is measured normally.
        useWidthRatio =
                (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        useHeightRatio =
                (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // View.NO_ID means no ancestor limit.
        targetParentId =
                a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Recycling returns the TypedArray to a shared pool, so it must come after the last read.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int oldWMode, oldHMode, oldWSize, oldHSize;
        oldWMode = MeasureSpec.getMode(widthMeasureSpec);
        oldHMode = MeasureSpec.getMode(heightMeasureSpec);
        oldWSize = MeasureSpec.getSize(widthMeasureSpec);
        oldHSize = MeasureSpec.getSize(heightMeasureSpec);

        // Consider any padding in our calculations
        final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingHeight =
                this.getPaddingTop() + this.getPaddingBottom();

        double newWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double newHeight = MeasureSpec.getSize(heightMeasureSpec) -
                paddingHeight;

        if (targetParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View) getParent();
            // The loop walks up to the first ancestor whose id matches and uses only that one; it
            // stops there even when that ancestor has no layout params.
            while (parent != null) {
                if (parent.getId() == this.targetParentId) {
                    final ViewGroup.LayoutParams params;
                    params = parent.getLayoutParams();
                    if (params != null) {
                        double tmpWidth, tmpHeight;
                        // An explicit positive layout size wins over the measured size, because
                        // MATCH_PARENT and WRAP_CONTENT are negative constants. For example, a
                        // width of 400, a widthRatio of 0.5 and 20 px of padding give a limit of
                        // 180, which replaces an available width of 300.
                        tmpWidth = params.width > 0 ? params.width :
                                parent.getMeasuredWidth();
                        tmpHeight = params.height > 0 ? params.height :
                                parent.getMeasuredHeight();

                        tmpWidth = tmpWidth * this.widthRatio - paddingWidth;
                        tmpHeight = tmpHeight * this.heightRatio - paddingHeight;
                        // The limit can only shrink the area, and it is ignored when it is not
                        // positive.
                        if (tmpWidth > 0 && newWidth > tmpWidth) {
                            newWidth = tmpWidth;
                        }
                        if (tmpHeight > 0 && newHeight > tmpHeight) {
                            newHeight = tmpHeight;
                        }
                    }
                    break;
                }
                // The walk stops at the first parent that is not a View, such as the root of the
                // hierarchy.
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        final Drawable measureDrawable = this.getDrawable();
        if (measureDrawable != null) {
            if (useWidthRatio && useHeightRatio) {
                final double drawableWidth, drawableHeight;
                drawableWidth = measureDrawable.getIntrinsicWidth();
                drawableHeight = measureDrawable.getIntrinsicHeight();

                // A drawable with no intrinsic size reports a non-positive value, so it falls back
                // to normal measuring.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // Scale to fit the container
                    double wratio = Math.abs(newWidth / drawableWidth);
                    double hratio = Math.abs(newHeight / drawableHeight);
                    // Taking the smaller scale keeps both sides inside the area: a 300 by 200 area
                    // and a 100 by 50 drawable give scales of 3 and 4, so the content becomes 300
                    // by 150. Math.abs keeps the scale non-negative when the padding exceeds the
                    // spec size.
                    double ratio = Math.min(wratio, hratio);

                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            paddingWidth + (int) (0.5 + drawableWidth * ratio),
                            MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                    paddingHeight +
                                            (int) (0.5 + drawableHeight *
                                                ratio), MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (useWidthRatio) {
                final double drawableWidth, drawableHeight;
                drawableWidth = measureDrawable.getIntrinsicWidth();
                drawableHeight = measureDrawable.getIntrinsicHeight();

                if (drawableWidth > 0) {
                    // Scale the height proportionally to the container width
                    newHeight = drawableHeight * newWidth / drawableWidth;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                            paddingHeight + (int) (0.5 + newHeight),
                            MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (useHeightRatio) {
                final double drawableWidth, drawableHeight;
                drawableWidth = measureDrawable.getIntrinsicWidth();
                drawableHeight = measureDrawable.getIntrinsicHeight();

                if (drawableHeight > 0) {
                    // Scale the width proportionally to the container height
                    newWidth = drawableWidth * newHeight / drawableHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            paddingWidth + (int) (0.5 + newWidth),
                            MeasureSpec.EXACTLY), heightMeasureSpec);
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
