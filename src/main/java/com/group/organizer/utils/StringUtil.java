package com.group.organizer.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * Text helpers.
 */
public class StringUtil {

    public interface OnClickableSpanListener {
        void onClick(View v);
    }

    /**
     * Appends content to builder when it is not null, then colours [start, end) of the builder
     * and, when listener is not null, makes that range clickable. A range outside the text (such
     * as start -1 from a failed indexOf) is left unstyled. Returns builder.
     */
    public static SpannableStringBuilder getSpannableStringBuilder(Context context, SpannableStringBuilder builder,
                                                                   OnClickableSpanListener listener, String content,
                                                                   int color, int start, int end) {
        if (content != null) {
            builder.append(content);
        }
        // start and end index the whole builder after the append, not content. For example,
        // builder "Hi " plus content "Terms" is coloured with start 3 and end 8.
        if (start < 0 || end > builder.length() || start >= end) {
            return builder;
        }
        builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (listener != null) {
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    listener.onClick(widget);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(color);
                    ds.setUnderlineText(false);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /** A photo file name of the current time, such as "IMG_20240101_120000.jpg". */
    public static String createPhotoFileName(String pattern, String suffix) {
        // Locale.US keeps the digits ASCII whatever the device language is.
        return "IMG_" + DateUtil.formatDate(pattern, System.currentTimeMillis(), Locale.US) + suffix;
    }
}
