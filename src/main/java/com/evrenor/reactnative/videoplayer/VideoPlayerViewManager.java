/*
 * Maps the JavaScript VideoPlayer component onto an ExoPlayerView. Prop setters pass values
 * straight to the view, turning URI strings into Uri objects and seconds into a whole long.
 * receiveCommand runs the view's ready and seekTo. onDropViewInstance runs React's own teardown
 * first, then lets the view clean up its player. Event types are taken from
 * VideoEventEmitter.EVENTS, so adding an event there also registers it here.
 */
package com.evrenor.reactnative.videoplayer;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

/**
 * Shows VideoPlayerView to JavaScript as "VideoPlayer": props are stored on the view, and the
 * "ready" command starts playback from them.
 */
public class VideoPlayerViewManager extends SimpleViewManager<VideoPlayerView> {

  @Override
  public String getName() {
    return "VideoPlayer";
  }

  @Override
  protected VideoPlayerView createViewInstance(ThemedReactContext reactContext) {
    return new ExoPlayerView(reactContext);
  }

  @Override
  public void onDropViewInstance(VideoPlayerView view) {
    super.onDropViewInstance(view);
    view.cleanUp();
  }

  private static Uri toUri(@Nullable String uri) {
    // A null prop stays null instead of reaching Uri.parse.
    return uri == null ? null : Uri.parse(uri);
  }

  @ReactProp(name = "videoUri")
  public void setVideoUri(VideoPlayerView view, @Nullable String uri) {
    view.setVideoUri(toUri(uri));
  }

  @ReactProp(name = "captionsUri")
  public void setCaptionsUri(VideoPlayerView view, @Nullable String uri) {
    view.setCaptionsUri(toUri(uri));
  }

  @ReactProp(name = "showCaptions")
  public void setShowCaptions(VideoPlayerView view, boolean show) {
    view.setShowCaptions(show);
  }

  @ReactProp(name = "paused", defaultBoolean = true)
  public void setPaused(VideoPlayerView view, boolean paused) {
    view.setPaused(paused);
  }

  /** Seconds from the start at which ready() begins playback. */
  @ReactProp(name = "initPosition")
  public void setInitPosition(VideoPlayerView view, double seconds) {
    // The cast drops the fraction, so 12.9 seconds starts playback at 12.
    view.setInitPosition((long) seconds);
  }

  @Override
  public void receiveCommand(VideoPlayerView view, String commandId, @Nullable ReadableArray args) {
    // Command names other than these two fall through and do nothing.
    switch (commandId) {
      case "ready":
        view.ready();
        break;
      case "seekTo":
        // The first argument is truncated like initPosition, so 3.7 seeks to 3.
        view.seekTo((long) args.getDouble(0));
        break;
    }
  }

  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    MapBuilder.Builder<String, Object> events = MapBuilder.builder();
    for (String event : VideoEventEmitter.EVENTS) {
      // Each event becomes a direct event whose JavaScript handler prop has the event's own name,
      // such as onVideoLoad.
      events.put(event, MapBuilder.of("registrationName", event));
    }
    return events.build();
  }
}
