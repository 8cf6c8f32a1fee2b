package com.github.mmin18.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for com.github.mmin18:realtimeblurview, which no registry here serves. The blur is a
 * renderer and is not rebuilt: this view keeps the radius it is given and redraws, but blurs
 * nothing.
 */
public class RealtimeBlurView extends View {
    private float blurRadius = 0;

    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurRadius(float radius) {
        if (blurRadius != radius) {
            blurRadius = radius;
            invalidate();
        }
    }
}
