/*
 * Holds a static chain of action handlers built from a fixed list. initialize must run before
 * getHandlers, which returns null until then. Each call to initialize replaces the chain with new
 * handler instances.
 */
package com.pushwoosh.notification.handlers.action;

import com.pushwoosh.PushComponents;
import com.pushwoosh.core.chain.Chain;

public final class ActionHandlers {
    private static Chain<ActionHandler> handlers;

    /**
     * The chain yields handlers in the order they are added here: the statistics handler first,
     * then URL-code, HTML and in-app rich media, and app launch last.
     */
    private static Chain<ActionHandler> buildHandlers() {
        ActionList.Builder builder = new ActionList.Builder();
        builder.add(PushComponents.getInstance().getStatHandler());
        builder.add(new UrlRichMediaHandler());
        builder.add(new HtmlRichMediaHandler());
        builder.add(new InAppRichMediaHandler());
        builder.add(new LaunchAppHandler());
        return builder.build();
    }

    public static Chain<ActionHandler> getHandlers() {
        return handlers;
    }

    public static void initialize() {
        handlers = buildHandlers();
    }
}
