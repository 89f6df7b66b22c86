/*
 * Reads a push message's extras bundle. messageId prefers the google-prefixed id, dataMap keeps
 * the app's own string entries, and notificationPayload builds a Notification once any gcm.n.* key
 * is present. Notification parses every field once, at construction; array and number fields that
 * fail to parse become null instead of throwing.
 */
package messaging;

import android.net.Uri;
import android.os.Bundle;
import collection.IndexedArrayMap;
import org.json.JSONArray;
import org.json.JSONException;

public class PushMessage {
    public final Bundle bundle;

    public PushMessage(Bundle extras) {
        bundle = extras;
    }

    public String messageId() {
        String id = bundle.getString("google.message_id");
        // Falls back to the unprefixed key; returns null when neither is present.
        return id != null ? id : bundle.getString("message_id");
    }

    public IndexedArrayMap<String, String> dataMap() {
        // Starts at capacity 0; put grows the lists as entries arrive.
        IndexedArrayMap<String, String> data = new IndexedArrayMap<>(0);
        for (String key : bundle.keySet()) {
            // bundle.get returns any type, so the instanceof check below skips values that are not
            // strings.
            Object value = bundle.get(key);
            // Reserved prefixes and routing keys are dropped; for example, title="Hi", from="x"
            // and google.c.a="y" leave only title.
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    // A message has a notification part when it carries any gcm.n.* key.
    public Notification notificationPayload() {
        for (String key : bundle.keySet()) {
            // Returns on the first match; the Notification reads all of its keys itself.
            if (key.startsWith("gcm.n.")) return new Notification(bundle);
        }
        return null;
    }

    public static class Notification {
        public final String title, titleLocKey, body, bodyLocKey, channelId, clickAction, color, icon, imageUrl, sound, ticker, tag;
        public final String[] titleLocArgs, bodyLocArgs;
        public final Uri link;
        public final Integer notificationCount, notificationPriority, visibility;

        Notification(Bundle b) {
            title = b.getString("gcm.n.title");
            titleLocKey = b.getString("gcm.n.title_loc_key");
            // Loc-args arrive as JSON array text, for example ["a","b"], which becomes {"a","b"}.
            titleLocArgs = strings(b.getString("gcm.n.title_loc_args"));
            body = b.getString("gcm.n.body");
            bodyLocKey = b.getString("gcm.n.body_loc_key");
            bodyLocArgs = strings(b.getString("gcm.n.body_loc_args"));
            channelId = b.getString("gcm.n.android_channel_id");
            clickAction = b.getString("gcm.n.click_action");
            color = b.getString("gcm.n.color");
            icon = b.getString("gcm.n.icon");
            imageUrl = b.getString("gcm.n.image");
            String linkValue = b.getString("gcm.n.link");
            // Uri.parse does not validate, so any text becomes a Uri.
            link = linkValue != null ? Uri.parse(linkValue) : null;
            // Count, priority and visibility arrive as decimal strings.
            notificationCount = integer(b.getString("gcm.n.notification_count"));
            notificationPriority = integer(b.getString("gcm.n.notification_priority"));
            visibility = integer(b.getString("gcm.n.visibility"));
            sound = b.getString("gcm.n.sound");
            ticker = b.getString("gcm.n.ticker");
            tag = b.getString("gcm.n.tag");
        }

        private static String[] strings(String json) {
            if (json == null) return null;
            try {
                JSONArray array = new JSONArray(json);
                String[] result = new String[array.length()];
                // optString turns elements that are not strings into text.
                for (int i = 0; i < result.length; i++) result[i] = array.optString(i);
                return result;
            } catch (JSONException e) {
                // Malformed JSON gives null, the same as an absent key.
                return null;
            }
        }

        private static Integer integer(String value) {
            if (value == null) return null;
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                // Text such as "high" or "1.5" gives null, while "12" gives 12.
                return null;
            }
        }
    }
}
