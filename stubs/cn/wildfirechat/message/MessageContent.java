// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;

/**
 * Base of every message content. A subclass carries a ContentTag, has a public no-arg constructor
 * (the receiving side creates it by reflection), starts its encode() from super.encode() and calls
 * super.decode(payload) in its decode.
 */
public abstract class MessageContent implements Parcelable {
    public String extra;

    protected MessageContent() {
    }

    protected MessageContent(Parcel in) {
        extra = in.readString();
    }

    /**
     * A payload with this class's content type and extra.
     */
    public MessagePayload encode() {
        MessagePayload payload = new MessagePayload();
        ContentTag tag = getClass().getAnnotation(ContentTag.class);
        if (tag != null) {
            payload.type = tag.type();
        }
        payload.extra = extra;
        return payload;
    }

    public void decode(MessagePayload payload) {
        extra = payload.extra;
    }

    /**
     * A short line describing the content, e.g. for a notification.
     */
    public abstract String digest(Message message);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(extra);
    }
}
