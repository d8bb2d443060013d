// Stand-in for the push SDK's event marker type.
package com.pushwoosh.core.event;

public interface Event {
}
