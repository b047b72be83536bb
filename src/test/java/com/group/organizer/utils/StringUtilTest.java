/*
 * Checks that a start of -1 only appends text, and that a later call with null text and a range
 * styles text already in the builder.
 */
package com.group.organizer.utils;

import static org.junit.Assert.assertEquals;

import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {

    @Test
    public void spanWithMinusOneStartOnlyAppends() {
        SpannableStringBuilder b = StringUtil.getSpannableStringBuilder(null, new SpannableStringBuilder(),
                v -> { }, "No star here", 0xFFFF0000, -1, 12);
        assertEquals("No star here", b.toString());
        assertEquals(0, b.getSpans(0, b.length(), Object.class).length);

        // With null text the builder is unchanged, and range 3 to 7 of "No star here" covers
        // "star", which gets a click span and a color span starting at 3.
        StringUtil.getSpannableStringBuilder(null, b, v -> { }, null, 0xFFFF0000, 3, 7);
        assertEquals("No star here", b.toString());
        assertEquals(1, b.getSpans(0, b.length(), ClickableSpan.class).length);
        assertEquals(3, b.getSpanStart(b.getSpans(0, b.length(), ForegroundColorSpan.class)[0]));
    }
}
