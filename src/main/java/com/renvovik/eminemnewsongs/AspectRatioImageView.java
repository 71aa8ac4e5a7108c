/*
 * Sizes an ImageView so that its drawable keeps its aspect ratio. The constructor reads the styled
 * attributes once into final fields, and onMeasure uses them on every pass. onMeasure takes the
 * offered size minus padding, may shrink it to a scaled size of a chosen ancestor, and then builds
 * EXACTLY specs from the drawable's intrinsic size. When a drawable, a usable intrinsic size or an
 * adjust flag is missing, it falls back to the default measuring.
 */
package com.renvovik.eminemnewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView que mantiene su relacion de aspecto.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Both ratios default to 1 and scale the ancestor's size; the ancestor is consulted only when
     * parentId is set and at least one ratio differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Bit 0x01 of adjust; with bit 0x02 too, the drawable is fitted inside both sides, while alone
     * it keeps the offered width and derives the height.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // 0: dimensiones a ajustar, 1: proporcion de alto, 2: id del padre, 3: proporcion de ancho
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
        // For example, adjust = 3 sets both flags, and adjust = 0 leaves default measuring.
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
        // NO_ID means no ancestor limit is applied.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        // Must follow every read from the TypedArray, since recycle releases it.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is removed so the ratio applies to the content box, and it is added back after
        // scaling.
        int addWidth = getPaddingLeft() + getPaddingRight();
        int addHeight = getPaddingTop() + getPaddingBottom();

        double availableWidth = originalWidth - addWidth;
        double availableHeight = originalHeight - addHeight;

        // Walks up from the direct parent and stops at the first view whose id is parentId, or
        // when the chain of views ends.
        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            View view = getParent() instanceof View ? (View) getParent() : null;
            while (view != null) {
                if (view.getId() == parentId) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    if (params != null) {
                        double parentAvailableWidth;
                        double parentAvailableHeight;

                        // A positive value is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the ancestor's last measured size is used instead,
                        // which may still be 0 before its first measure.
                        if (params.width > 0)
                            parentAvailableWidth = params.width * widthRatio - addWidth;
                        else
                            parentAvailableWidth = view.getMeasuredWidth() * widthRatio - addWidth;


                        if (params.height > 0)
                            parentAvailableHeight = params.height * heightRatio - addHeight;
                        else
                            parentAvailableHeight = view.getMeasuredHeight() * heightRatio - addHeight;


                        // Caps only ever shrink the available space; a non-positive ancestor value
                        // is ignored.
                        if (parentAvailableHeight > 0 && availableHeight > parentAvailableHeight)
                            availableHeight = parentAvailableHeight;

                        if (parentAvailableWidth > 0 && availableWidth > parentAvailableWidth)
                            availableWidth = parentAvailableWidth;
                    }
                    // Stops at the first matching id, even when it has no layout params.
                    break;
                }

                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();

        int finalWidth;
        int finalHeight;

        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so these fall back to default
                // measuring.
                // A side whose spec is UNSPECIFIED sets no bound, so the other side alone sets the
                // scale. With both unspecified, default measuring applies.
                if (drawableWidth > 0 && drawableHeight > 0 && (widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED)) {
                    // Example: available 300x400 with a 100x50 drawable gives scales 3 and 8, so
                    // scale 3 and content 300x150.
                    double widthScale = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(availableWidth / drawableWidth);
                    double heightScale = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(availableHeight / drawableHeight);

                    double scale = Math.min(widthScale, heightScale);

                    // Adding .5 before truncating rounds non-negative sizes to the nearest pixel.
                    finalWidth = (int) (drawableWidth * scale + .5);
                    finalHeight = (int) (drawableHeight * scale + .5);

                    finalWidth += addWidth;
                    finalHeight += addHeight;

                    // EXACTLY specs make the superclass take the computed size as given, padding
                    // included.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();

                if (drawableWidth > 0) {
                    // Example: available width 300 with a 100x50 drawable gives height
                    // (300*50/100) = 150, plus vertical padding; the width spec passes through
                    // unchanged.
                    finalHeight = (int) (availableWidth * drawable.getIntrinsicHeight() / drawableWidth + .5);

                    finalHeight += addHeight;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustHeight) {
                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableHeight > 0) {
                    // Mirror of the width-only case: the width follows from the available height,
                    // and the height spec passes through unchanged.
                    finalWidth = (int) (availableHeight * drawable.getIntrinsicWidth() / drawableHeight + .5);

                    finalWidth += addWidth;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
