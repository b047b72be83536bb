/*
 * Wraps a decrypted message together with two display flags, showTime and userFirst, which callers
 * set for rendering. Equality and hashing depend only on the message id, so two wrappers of the
 * same message match in sets and list lookups whatever their flags.
 */
package com.group.organizer.bean;

import com.im.e2ee.bean.DecryptMessage;

import java.util.Objects;

/**
 * UI Message Bean
 */
public class UIMessage {

    private boolean showTime;
    private boolean userFirst;
    private DecryptMessage message;   // message bean

    public UIMessage(DecryptMessage message) {
        this.message = message;
    }

    public boolean isShowTime() {
        return showTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public DecryptMessage getMessage() {
        return message;
    }

    public void setMessage(DecryptMessage message) {
        this.message = message;
    }

    public boolean isUserFirst() {
        return userFirst;
    }

    public void setUserFirst(boolean userFirst) {
        this.userFirst = userFirst;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UIMessage that = (UIMessage) o;
        // Both wrappers must hold a non-null message, or this throws; differing showTime or
        // userFirst flags do not affect equality.
        return Objects.equals(message.getMessageId(), that.message.getMessageId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(message.getMessageId());
    }

}
