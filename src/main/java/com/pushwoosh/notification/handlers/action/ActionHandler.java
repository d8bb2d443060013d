/*
 * Single-method contract for handlers that act on a notification's data bundle.
 */
package com.pushwoosh.notification.handlers.action;

import android.os.Bundle;

@FunctionalInterface
public interface ActionHandler {
    void handle(Bundle bundle);
}
