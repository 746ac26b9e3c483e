/*
 * Pairs a notification UID with the action id to perform on it.
 */
package jp.co.norvazo.cal.w770.model;

public class PerformNotificationAction {
    public long notificationUID;
    public int actionId;
}
