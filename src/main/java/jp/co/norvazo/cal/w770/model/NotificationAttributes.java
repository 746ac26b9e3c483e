/*
 * Plain holder for one notification: time, app id, title, subtitle, message with its length, and
 * an action flag.
 */
package jp.co.norvazo.cal.w770.model;

/**
 * 通知属性
 */
public class NotificationAttributes {
    public String dateTime;
    public String appId;
    public String message;
    public int messageLength;
    public String title;
    public String subTitle;
    public boolean action;
}
