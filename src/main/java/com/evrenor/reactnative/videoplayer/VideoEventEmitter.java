/*
 * Builds event maps and sends them to JS through RCTEventEmitter under the stored view id, so
 * setViewId must run before events reach the right view. Callers pass times in milliseconds, and
 * the event maps carry them in seconds.
 */
package com.evrenor.reactnative.videoplayer;

import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class VideoEventEmitter {

    /**
     * The event names the view can report to JS.
     */
    public static final String[] EVENTS = {
            "onVideoLoad",
            "onVideoProgress",
            "onVideoEnd",
            "onVideoError"
    };

    public final RCTEventEmitter eventEmitter;
    /**
     * Stays NO_ID until the owning view's setId passes its id here.
     */
    public int viewId = View.NO_ID;

    public VideoEventEmitter(final ReactContext reactContext) {
        this.eventEmitter = reactContext.getJSModule(RCTEventEmitter.class);
    }

    public final void receiveEvent(final String type, final WritableMap event) {
        this.eventEmitter.receiveEvent(this.viewId, type, event);
    }

    public void setViewId(final int viewId) {
        this.viewId = viewId;
    }

    /**
     * The position 12345 ms becomes 12.345 in the event. The width and height go into a nested
     * "size" map.
     */
    public void load(final double duration,
                     final double currentPosition,
                     final int width,
                     final int height) {
        WritableMap event = Arguments.createMap();

        // Milliseconds to seconds.
        event.putDouble("duration", duration / 1000D);
        event.putDouble("currentPosition", currentPosition / 1000D);

        WritableMap sizeMap = Arguments.createMap();
        sizeMap.putInt("width", width);
        sizeMap.putInt("height", height);
        event.putMap("size", sizeMap);

        this.receiveEvent("onVideoLoad", event);
    }

    /**
     * Sent every 250 ms while playback runs.
     */
    public void progress(final double duration, final double currentPosition) {
        WritableMap event = Arguments.createMap();

        event.putDouble("duration", duration / 1000D);
        event.putDouble("currentPosition", currentPosition / 1000D);

        this.receiveEvent("onVideoProgress", event);
    }

    /**
     * Sent once each time the player reaches its ended state.
     */
    public void end(final double duration, final double currentPosition) {
        WritableMap event = Arguments.createMap();

        event.putDouble("duration", duration / 1000D);
        event.putDouble("currentPosition", currentPosition / 1000D);

        this.receiveEvent("onVideoEnd", event);
    }

}
