// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.message.notification;

import org.json.JSONException;
import org.json.JSONObject;

import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.core.MessagePayload;

/**
 * Base of the notices the IM server posts into a group when its membership changes: which group,
 * and who did it (operator). The fields travel as JSON in the payload's content.
 */
public abstract class GroupNotificationContent extends MessageContent {
    public String groupId = "";
    public String operator = "";

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        try {
            JSONObject json = new JSONObject().put("g", groupId).put("o", operator);
            write(json);
            payload.content = json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        super.decode(payload);
        JSONObject json;
        try {
            json = new JSONObject(payload.content == null ? "{}" : payload.content);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        groupId = json.optString("g");
        operator = json.optString("o");
        read(json);
    }

    /**
     * Adds a subclass's own fields.
     */
    protected void write(JSONObject json) throws JSONException {
    }

    protected void read(JSONObject json) {
    }
}
