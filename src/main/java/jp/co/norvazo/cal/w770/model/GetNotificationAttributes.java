/*
 * Pairs a notification UID with an ordered list of attribute requests, each an id and a length.
 * The list stays null until the first addAttribute call creates it. AttributeEach entry is an
 * inner class instance tied to this object.
 */
package jp.co.norvazo.cal.w770.model;

import java.util.ArrayList;

public class GetNotificationAttributes {
    public long notificationUID;
    public ArrayList<NotificationAttribute> notificationAttributeList;

    public void addAttribute(int id, int length) {
        if (notificationAttributeList == null) {
            notificationAttributeList = new ArrayList<>();
        }
        NotificationAttribute attribute = new NotificationAttribute();
        attribute.id = id;
        attribute.length = length;
        notificationAttributeList.add(attribute);
    }

    public class NotificationAttribute{
        public int id;
        public int length;
    }
}
