// Stands in for the tracking listener of io.apptik.widget:multislider 1.3 (OnTrackingChangeListener,
// setOnTrackingChangeListener), which is not served: the served 1.2 MultiSlider, which tells a listener when the
// drag of a thumb starts and ends (through 1.2's own package hooks for those moments).
package io.apptik.widget;

import android.content.Context;
import android.util.AttributeSet;
import java.util.ArrayList;
import java.util.List;

public class TrackingMultiSlider extends MultiSlider {
    public interface OnTrackingChangeListener {
        void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value);

        void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value);
    }

    private OnTrackingChangeListener trackingListener;
    private final List<MultiSlider.Thumb> tracked = new ArrayList<>();

    public TrackingMultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTrackingChangeListener(OnTrackingChangeListener listener) {
        trackingListener = listener;
    }

    @Override
    void onStartTrackingTouch(MultiSlider.Thumb thumb) {
        super.onStartTrackingTouch(thumb);
        if (thumb == null || tracked.contains(thumb)) return;
        tracked.add(thumb);
        if (trackingListener != null) trackingListener.onStartTrackingTouch(this, thumb, thumb.getValue());
    }

    @Override
    void onStopTrackingTouch(MultiSlider.Thumb thumb) {
        super.onStopTrackingTouch(thumb);
        if (thumb != null && tracked.remove(thumb) && trackingListener != null) {
            trackingListener.onStopTrackingTouch(this, thumb, thumb.getValue());
        }
    }

    // 1.2 ends a whole gesture (last finger up, or cancel) here, without naming the thumbs.
    @Override
    void onStopTrackingTouch() {
        super.onStopTrackingTouch();
        for (MultiSlider.Thumb thumb : new ArrayList<>(tracked)) onStopTrackingTouch(thumb);
    }
}
