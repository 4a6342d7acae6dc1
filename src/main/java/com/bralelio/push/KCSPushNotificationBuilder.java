package com.bralelio.push;

/**
 * Implemented by the app to shape the notifications of its pushes.
 */
public interface KCSPushNotificationBuilder {
}
