// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.message;

import android.os.Parcel;

import cn.wildfirechat.message.core.MessagePayload;

/**
 * Content with a file. When sent with a localPath and no remoteUrl, ChatManager uploads the file
 * first and sets remoteUrl; receivers get remoteUrl only.
 */
public abstract class MediaMessageContent extends MessageContent {
    public String localPath;
    public String remoteUrl;
    public MessageContentMediaType mediaType = MessageContentMediaType.FILE;

    protected MediaMessageContent() {
    }

    protected MediaMessageContent(Parcel in) {
        super(in);
        localPath = in.readString();
        remoteUrl = in.readString();
        mediaType = MessageContentMediaType.values()[in.readInt()];
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        payload.localMediaPath = localPath;
        payload.remoteMediaUrl = remoteUrl;
        payload.mediaType = mediaType;
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        super.decode(payload);
        localPath = payload.localMediaPath;
        remoteUrl = payload.remoteMediaUrl;
        if (payload.mediaType != null) {
            mediaType = payload.mediaType;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(localPath);
        dest.writeString(remoteUrl);
        dest.writeInt(mediaType.ordinal());
    }
}
