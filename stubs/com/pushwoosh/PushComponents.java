// Stand-in for the push SDK's component registry: the open-statistic handler, the message tracker and
// the rich-media controller that the handler chains look up.
package com.pushwoosh;

import com.pushwoosh.core.report.StatServer;
import com.pushwoosh.environment.Environment;
import com.pushwoosh.internal.utils.Tracker;
import com.pushwoosh.notification.handlers.action.StatReportHandler;
import com.pushwoosh.richmedia.RichMediaController;

public final class PushComponents {
    private static final PushComponents INSTANCE = new PushComponents();
    private final StatServer statServer = new StatServer();
    private final RichMediaController richMediaController = new RichMediaController();

    private PushComponents() {}

    public static PushComponents getInstance() {
        return INSTANCE;
    }

    public StatReportHandler getStatHandler() {
        return new StatReportHandler(statServer);
    }

    public Tracker getMessageTracker() {
        return Environment.getTracker();
    }

    public RichMediaController getRichMediaController() {
        return richMediaController;
    }

    public StatServer getStatServer() {
        return statServer;
    }
}
