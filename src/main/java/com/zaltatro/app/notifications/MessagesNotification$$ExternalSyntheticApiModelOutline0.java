/*
 * Declares an empty abstract class in this package, with no members.
 */
package com.zaltatro.app.notifications;

public abstract class MessagesNotification$$ExternalSyntheticApiModelOutline0 {
}
