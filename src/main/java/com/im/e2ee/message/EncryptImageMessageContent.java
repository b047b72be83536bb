/*
 * Wraps an encrypted image as a media message of content type 1002 that is stored and counted. The
 * encrypted file travels as the media part through localPath and the superclass, while the
 * per-recipient key list rides in the payload's content field. encode and decode add that one
 * field on top of the superclass payload, and the Parcel constructor reads it after super(in), the
 * same position writeToParcel writes it, so both directions stay in step.
 */
package com.im.e2ee.message;

import android.os.Parcel;

import cn.wildfirechat.message.MediaMessageContent;
import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContentMediaType;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.PersistFlag;

/**
 * 加密图片消息：上传的文件是 AES 加密后的图片（按普通文件上传），content 为每个接收者一份的 EncryptMessage 列表（JSON）
 */
@ContentTag(type = 1002, flag = PersistFlag.Persist_And_Count)
public class EncryptImageMessageContent extends MediaMessageContent {

    public String content;

    public EncryptImageMessageContent() {
    }

    public EncryptImageMessageContent(String localPath, String content) {
        this.localPath = localPath;
        this.content = content;
        // Media type FILE marks the encrypted bytes as a plain file, not an image.
        this.mediaType = MessageContentMediaType.FILE;
    }

    protected EncryptImageMessageContent(Parcel in) {
        super(in);
        // Must read after super(in), in the order writeToParcel writes.
        content = in.readString();
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        payload.content = content;
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        super.decode(payload);
        content = payload.content;
    }

    @Override
    public String digest(Message message) {
        // Fixed digest, so no decrypted text ever appears in it.
        return "[Encrypted image]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(content);
    }

    public static final Creator<EncryptImageMessageContent> CREATOR = new Creator<EncryptImageMessageContent>() {
        @Override
        public EncryptImageMessageContent createFromParcel(Parcel source) {
            return new EncryptImageMessageContent(source);
        }

        @Override
        public EncryptImageMessageContent[] newArray(int size) {
            return new EncryptImageMessageContent[size];
        }
    };
}
