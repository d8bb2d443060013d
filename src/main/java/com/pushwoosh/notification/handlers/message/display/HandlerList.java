/*
 * A chain of display handlers that iterates them in insertion order. It is backed by an ArrayList
 * that its builder fills.
 */
package com.pushwoosh.notification.handlers.message.display;

import com.pushwoosh.core.chain.Chain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

class HandlerList implements Chain<DisplayHandler> {
    private final Collection<DisplayHandler> handlers;

    /**
     * Keeps the builder's collection itself rather than a copy, so handlers added to the builder
     * after build still appear here.
     */
    private HandlerList(Collection<DisplayHandler> handlers) {
        this.handlers = handlers;
    }

    @Override
    public Iterator<DisplayHandler> iterator() {
        return this.handlers.iterator();
    }

    public static final class Builder {
        private final Collection<DisplayHandler> handlers = new ArrayList<>();

        /**
         * Accepts null and duplicate handlers and returns the builder for chaining.
         */
        Builder add(DisplayHandler handler) {
            this.handlers.add(handler);
            return this;
        }

        public HandlerList build() {
            return new HandlerList(this.handlers);
        }
    }
}
