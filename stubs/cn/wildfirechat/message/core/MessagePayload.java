// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.message.core;

import cn.wildfirechat.message.MessageContentMediaType;

/**
 * The encoded form of a MessageContent, as it travels through the IM server. type is the content
 * type of the ContentTag; the other fields are filled by the content's encode().
 */
public class MessagePayload {
    public int type;
    public String content;
    public String searchableContent;
    public byte[] binaryContent;
    public MessageContentMediaType mediaType;
    public String remoteMediaUrl;
    public String localMediaPath;
    public String extra;
}
