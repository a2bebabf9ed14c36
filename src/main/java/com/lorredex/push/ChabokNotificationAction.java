/*
 * Plain holder for a notification action's id and URL, and for whether the notification was
 * opened, dismissed or acted on.
 */
package com.lorredex.push;

public class ChabokNotificationAction {
    public String actionID;
    public String actionUrl;
    public ActionType type;

    public enum ActionType {
        Opened,
        Dismissed,
        ActionTaken
    }
}
