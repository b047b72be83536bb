// Stands in for the IM client SDK (cn.wildfirechat), written from the app's calls only.
package cn.wildfirechat.message.notification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A group notice that names the members it applies to.
 */
abstract class MembersNotificationContent extends GroupNotificationContent {

    /**
     * The members the notice names (never null).
     */
    abstract List<String> members();

    @Override
    protected void write(JSONObject json) throws JSONException {
        json.put("ms", new JSONArray(members()));
    }

    @Override
    protected void read(JSONObject json) {
        List<String> members = members();
        members.clear();
        JSONArray array = json.optJSONArray("ms");
        for (int i = 0; array != null && i < array.length(); i++) {
            members.add(array.optString(i));
        }
    }
}
