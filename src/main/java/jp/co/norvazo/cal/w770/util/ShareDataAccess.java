/*
 * Process-wide static lookup tables. One hands out a numeric ID per notification key, the other
 * keeps one attributes object per ID, and each creates and stores an entry on the first lookup of
 * an unknown key.
 */
package jp.co.norvazo.cal.w770.util;

import java.util.HashMap;
import java.util.Map;

import jp.co.norvazo.cal.w770.model.NotificationAttributes;

public class ShareDataAccess {
    private static Map<String, Long> notificationUIDMap = new HashMap<>();
    private static Map<Long, NotificationAttributes> notificationAttributesMap = new HashMap<>();

    public static long getNotificationUID(String hashedKey) {
        if (notificationUIDMap.containsKey(hashedKey)) {
            return notificationUIDMap.get(hashedKey);
        } else {
            // IDs follow the map size: the first new key gets 1, the second 2, and so on, while a
            // key already present keeps its ID.
            long nextID = notificationUIDMap.size() + 1;
            putNotificationUID(hashedKey, nextID);
            return nextID;
        }
    }

    public static void putNotificationUID(String key, long id) {
        notificationUIDMap.put(key, id);
    }

    public static NotificationAttributes getNotificationAttributes(long id) {
        if (notificationAttributesMap.containsKey(id)) {
            return notificationAttributesMap.get(id);
        } else {
            // The new object is stored before it is returned, so the caller's changes to it are
            // seen by later lookups of the same ID.
            NotificationAttributes newAttributes = new NotificationAttributes();
            putNotificationAttributes(id, newAttributes);
            return newAttributes;
        }
    }

    public static void putNotificationAttributes(long id, NotificationAttributes attributes) {
        notificationAttributesMap.put(id, attributes);
    }
}
