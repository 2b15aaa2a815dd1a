/*
 * Checks that MarqueeTextView runs its marquee without having focus, while a plain TextView given
 * the same single-line, marquee-ellipsized attributes does not. Both go through one helper that
 * sizes the view, sets overlong text, then reads TextView's private marquee state by reflection.
 */
package com.alpha.applock.theme.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MarqueeTextViewTest {

    @Test
    public void marqueeScrollsWithoutFocus() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.singleLine, "true")
                .addAttribute(android.R.attr.ellipsize, "marquee")
                .build();

        // Both views get the same attributes and helper, so only the class differs between the two
        // results.
        assertTrue(marqueeRuns(new MarqueeTextView(RuntimeEnvironment.getApplication(), attrs)));
        assertFalse(marqueeRuns(new TextView(RuntimeEnvironment.getApplication(), attrs)));
    }

    private static boolean marqueeRuns(TextView view) {
        // The window is never shown here, so the view is told that it is seen.
        view.onVisibilityAggregated(true);
        // Layout params, measure and layout all give one fixed 40 by 50 size, so the text below is
        // far wider than its room.
        view.setLayoutParams(new ViewGroup.LayoutParams(40, 50));
        view.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 40, 50);
        view.setText("A line of text far too long to fit in forty pixels of width");
        // mMarquee stays null until a marquee is made, and a made one may still be stopped, so
        // both are checked.
        Object marquee = ReflectionHelpers.getField(view, "mMarquee");
        return marquee != null && !(Boolean) ReflectionHelpers.callInstanceMethod(marquee, "isStopped");
    }
}
