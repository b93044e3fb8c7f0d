/*
 * A FrameLayout-based contract for a native video view: setters store the source, captions and
 * start state, ready() begins loading, seekTo takes milliseconds, and cleanUp releases playback
 * resources.
 */
package com.evrenor.reactnative.videoplayer;

import android.net.Uri;
import android.widget.FrameLayout;

import com.facebook.react.uimanager.ThemedReactContext;

public abstract class VideoPlayerView extends FrameLayout {

    public VideoPlayerView(final ThemedReactContext context) {
        super(context);
    }
    public abstract void setVideoUri(final Uri uri);
    public abstract void setCaptionsUri(final Uri uri);

    public abstract void setShowCaptions(final boolean show);

    public abstract void setPaused(final boolean paused);

    public abstract void setInitPosition(final long initPosition);

    /**
     * Called after the setters, which it depends on.
     */
    public abstract void ready();

    public abstract void seekTo(final long milliseconds);
    public abstract void cleanUp();
}
