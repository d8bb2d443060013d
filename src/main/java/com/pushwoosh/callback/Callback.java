package com.pushwoosh.callback;

/**
 * Marker interface for callbacks
 */
public interface Callback {
}
