package com.alpha.applock.theme.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView that scales its content by a scale type instead of stretching it over the view.
 */
public class ScalableTextureView extends TextureView {
    private ScaleType scaleType;
    private int contentWidth;
    private int contentHeight;

    public ScalableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalableTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * Setting a size does not rescale anything; updateTextureViewSize has to be called afterwards.
     */
    public void setContentWidth(int contentWidth) {
        this.contentWidth = contentWidth;
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }

    //按缩放类型变换内容
    public void updateTextureViewSize() {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // Without a size on both sides there is nothing to scale by yet.
        if (viewWidth == 0 || viewHeight == 0 || contentWidth == 0 || contentHeight == 0) {
            return;
        }

        Matrix matrix = new Matrix();
        // FILL keeps the identity matrix, so setTransform below also clears an earlier crop.
        if (scaleType != ScaleType.FILL) {
            // The texture already stretches the content over the view; these factors undo that and
            // scale it by one ratio, large enough to cover the view.
            float scale = Math.max(viewWidth / contentWidth, viewHeight / contentHeight);
            float scaledWidth = contentWidth * scale;
            float scaledHeight = contentHeight * scale;
            matrix.setScale(scaledWidth / viewWidth, scaledHeight / viewHeight);

            // This is negative when the content is taller than the view. For a 300x100 view and
            // 100x200 content, the scale is 3 and the overflow is 100 - 600 = -500. TOP shifts by
            // 0 and CENTER_CROP by -250. BOTTOM, or a scale type never set, shifts by the full
            // -500.
            float overflowY = viewHeight - scaledHeight;
            if (scaleType == ScaleType.TOP) {
                overflowY = 0;
            } else if (scaleType == ScaleType.CENTER_CROP) {
                overflowY /= 2;
            }
            // Horizontal overflow is always split evenly, whatever the scale type.
            matrix.postTranslate((viewWidth - scaledWidth) / 2, overflowY);
        }
        setTransform(matrix);
    }

    /**
     * How the content fills the view; a layout's scaleType attribute holds one of these names.
     */
    public enum ScaleType {
        /** Stretched over the whole view. */
        FILL,
        /** Covers the view at its own aspect ratio, cut evenly from both sides. */
        CENTER_CROP,
        /** As CENTER_CROP, with the top edge kept and any vertical overflow cut from the bottom. */
        TOP,
        /** As CENTER_CROP, with the bottom edge kept and any vertical overflow cut from the top. */
        BOTTOM
    }
}
