/*
 * A chain of action handlers that iterates them in insertion order. It is backed by an ArrayList
 * that its builder fills.
 */
package com.pushwoosh.notification.handlers.action;

import com.pushwoosh.core.chain.Chain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ActionList implements Chain<ActionHandler> {
    private final Collection<ActionHandler> handlers;

    /**
     * Keeps the builder's collection itself rather than a copy, so handlers added to the builder
     * after build still appear in this list.
     */
    private ActionList(Collection<ActionHandler> handlers) {
        this.handlers = handlers;
    }

    @Override
    public Iterator<ActionHandler> iterator() {
        return this.handlers.iterator();
    }

    public static final class Builder {
        private final Collection<ActionHandler> handlers = new ArrayList<>();

        /**
         * Accepts null and duplicate handlers alike and returns the builder so calls can be
         * chained.
         */
        Builder add(ActionHandler handler) {
            this.handlers.add(handler);
            return this;
        }

        public ActionList build() {
            return new ActionList(this.handlers);
        }
    }
}
