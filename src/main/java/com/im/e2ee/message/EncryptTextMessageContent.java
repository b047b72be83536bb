/*
 * Carries encrypted text as a plain message of content type 1001, stored and counted, with the
 * per-recipient ciphertext list in the payload's content field. encode and decode copy that one
 * field on top of the superclass payload, and the Parcel constructor reads it back after
 * super(in), the same position writeToParcel writes it.
 */
package com.im.e2ee.message;

import android.os.Parcel;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.PersistFlag;

/**
 * 加密文本消息：content 为每个接收者一份的 EncryptMessage 列表（JSON）
 */
@ContentTag(type = 1001, flag = PersistFlag.Persist_And_Count)
public class EncryptTextMessageContent extends MessageContent {

    public String content;

    /**
     * Leaves content null until decode or a direct assignment sets it.
     */
    public EncryptTextMessageContent() {
    }

    protected EncryptTextMessageContent(Parcel in) {
        super(in);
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
        return "[Encrypted message]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(content);
    }

    public static final Creator<EncryptTextMessageContent> CREATOR = new Creator<EncryptTextMessageContent>() {
        @Override
        public EncryptTextMessageContent createFromParcel(Parcel source) {
            return new EncryptTextMessageContent(source);
        }

        @Override
        public EncryptTextMessageContent[] newArray(int size) {
            return new EncryptTextMessageContent[size];
        }
    };
}
