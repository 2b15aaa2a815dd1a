/*
 * A TextView whose isFocused always returns true, because the private flag it returns starts true
 * and nothing in this class changes it.
 */
package com.alpha.applock.theme.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {
    private boolean focused = true;


    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean isFocused() {
        return focused;
    }


}
