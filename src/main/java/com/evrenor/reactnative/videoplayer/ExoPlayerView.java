/*
 * A React Native view that plays a video URI through an ExoPlayer shown in a PlayerView, with
 * optional WebVTT captions, loaded through one disk cache shared by every instance. Callers set
 * the video URI, captions URI, paused flag and start position first, and then call ready(), which
 * builds the data source factory and the media sources and prepares the player. The player's state
 * callbacks send load and end events through VideoEventEmitter. When the player reaches READY, a
 * ProgressHandler loop starts that sends progress events every 250 ms while playback runs. Host
 * resume, pause and destroy map to startPlayback, pausePlayback and stopPlayback, and stopPlayback
 * releases the player and clears the stored URIs.
 */
package com.evrenor.reactnative.videoplayer;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ExoPlayerView
        extends VideoPlayerView
        implements Player.EventListener, LifecycleEventListener {

    /**
     * Static cookie manager that accepts cookies only from the server that set them.
     */
    public static final CookieManager DEFAULT_COOKIE_MANAGER;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Drives the progress loop; it holds the view only weakly.
     */
    public final ProgressHandler progressHandler;
    public final ReactContext reactContext;
    public final VideoEventEmitter emitter;

    /**
     * Built by ready() and read by both source builders, so it must exist before either one runs;
     * it is null before ready() and after release.
     */
    public DataSource.Factory factory;
    public DefaultBandwidthMeter defaultBandwidthMeter;
    public PlayerView exoPlayerView;
    public SimpleExoPlayer exoPlayer;
    public Uri videoUri;
    public Uri captionsUri;

    /**
     * Starts true, so ready() prepares the player without playing until setPaused(false) is
     * called.
     */
    public boolean isPaused = true;
    public long initPosition = 0;

    public ExoPlayerView(final ThemedReactContext context) {
        super(context);

        this.reactContext = context;
        // Lets the view follow host resume, pause and destroy; releasePlayer unregisters it.
        this.reactContext.addLifecycleEventListener(this);

        this.progressHandler = new ProgressHandler(this);
        this.emitter = new VideoEventEmitter(context);

        this.defaultBandwidthMeter = new DefaultBandwidthMeter();
        this.factory = null;
        this.videoUri = null;
        this.captionsUri = null;

        RenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        ExoTrackSelection.Factory trackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        LoadControl loadControl = new DefaultLoadControl();

        this.exoPlayer = new SimpleExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setBandwidthMeter(this.defaultBandwidthMeter)
                .build();
        // Needed so onPlayerStateChanged receives READY and ENDED and can send events.
        this.exoPlayer.addListener(this);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout params are supplied when the view is added below.
        this.exoPlayerView = (PlayerView) inflater.inflate(R.layout.v_exoplayer, null);
        this.exoPlayerView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
        // No built-in playback controls; play, pause and seek come only through the public API.
        this.exoPlayerView.setUseController(false);
        this.exoPlayerView.requestFocus();
        this.exoPlayerView.setPlayer(this.exoPlayer);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        // addViewInLayout adds the child without asking for a new layout pass.
        this.addViewInLayout(this.exoPlayerView, 0, layoutParams);
    }

    @Override
    public void setId(final int id) {
        super.setId(id);
        this.emitter.setViewId(id);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Posting forces a real measure and layout on a later loop pass, at the view's current
        // size.
        this.post(this.measureAndLayout);
    }

    /**
     * Measures with EXACTLY at the current width and height, then lays out at the same bounds, so
     * the MATCH_PARENT player view fills this view.
     */
    public final Runnable measureAndLayout = new Runnable() {
        @Override
        public void run() {
            measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY)
            );
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };

    @Override
    public void onHostResume() {
        this.startPlayback();
    }

    @Override
    public void onHostPause() {
        this.pausePlayback();
    }

    @Override
    public void onHostDestroy() {
        this.cleanUp();
    }

    // ExoPlayer allows one SimpleCache per folder in a process, so every view shares this one.
    private static SimpleCache simpleCacheInstance;

    /**
     * When the video URI carries all three signing query parameters, it returns an HTTP source
     * that sends them as a Cookie header and, if asked, feeds the bandwidth meter; otherwise it
     * returns a DefaultDataSourceFactory without the meter. In both cases the result reads through
     * the shared cache. It reads videoUri, so the URI must be set first.
     */
    public final DataSource.Factory buildDataSource(boolean useBandwidthMeter) {
        String userAgent = Util.getUserAgent(this.reactContext, "exoplayer2example");
        File downloadDirectory = new File(this.reactContext.getCacheDir(), "media");
        // The cache lives in "media" under the app cache dir. It is capped at 10 MB, and least
        // recently used entries are evicted beyond that.
        if (simpleCacheInstance == null) {
            LeastRecentlyUsedCacheEvictor cacheEvictor = new LeastRecentlyUsedCacheEvictor(10 * 1024 * 1024);
            simpleCacheInstance = new SimpleCache(downloadDirectory, cacheEvictor);
        }

        // An empty string means at least one of the three parameters is absent.
        String cookieValue = this.getCookieValue(this.videoUri);

        if (!cookieValue.equals("")) {
            HttpDataSource.BaseFactory baseDataSourceFactory =
                    new DefaultHttpDataSourceFactory(
                            userAgent,
                            useBandwidthMeter ? this.defaultBandwidthMeter : null);
            // Set on the factory's default properties, so the header goes with every request that
            // factory makes, including HLS playlists and segments.
            baseDataSourceFactory.getDefaultRequestProperties().set("Cookie", cookieValue);

            return new CacheDataSourceFactory(simpleCacheInstance, baseDataSourceFactory);
        }

        // DefaultDataSourceFactory also serves non-HTTP URIs such as local files, content and
        // asset URIs.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(
                this.reactContext, userAgent);

        return new CacheDataSourceFactory(simpleCacheInstance, dataSourceFactory);

    }

    /**
     * All three parameters are required. For example, ?Policy=p&Signature=s&Key-Pair-Id=k gives
     * "CloudFront-Policy=p;CloudFront-Signature=s;CloudFront-Key-Pair-Id=k", and if any one is
     * missing the result is "".
     */
    public final String getCookieValue(Uri videoUri) {
        Map<String, String> params = getParamsFromUri(videoUri);

        if (params.get("Policy") != null
                && params.get("Signature") != null
                && params.get("Key-Pair-Id") != null) {
            return "CloudFront-Policy="
                    + params.get("Policy")
                    + ";CloudFront-Signature="
                    + params.get("Signature")
                    + ";CloudFront-Key-Pair-Id="
                    + params.get("Key-Pair-Id");
        } else {
            return "";
        }
    }

    /**
     * The LinkedHashMap keeps the query order. getQueryParameter returns the first value of a
     * repeated name, so ?a=1&a=2 maps a to "1". A URI with no query gives an empty map.
     */
    public final Map<String, String> getParamsFromUri(Uri videoUri) {
        Set<String> names = videoUri.getQueryParameterNames();
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String name : names) {
            String value = videoUri.getQueryParameter(name);
            map.put(name, value);
        }
        return map;
    }

    public final MediaSource buildVideoSource() {
        if (this.videoUri != null) {
            // Only the last path segment is checked, so the query string plays no part. A segment
            // such as "index.m3u8" picks HLS, and anything else, for example "clip.mp4", is played
            // as a progressive stream.
            int type = Util.inferContentType(this.videoUri.getLastPathSegment());

            return type == C.TYPE_HLS
                    ? new HlsMediaSource.Factory(this.factory).createMediaSource(this.videoUri)
                    : new ProgressiveMediaSource.Factory(this.factory).createMediaSource(this.videoUri);
        } else {
            return null;
        }
    }

    public final MediaSource buildCaptionSource() {
        if (this.captionsUri != null) {
            // The captions are loaded as a single WebVTT sample tagged "en", with an unknown
            // duration.
            return new SingleSampleMediaSource.Factory(this.factory)
                    .createMediaSource(this.captionsUri, Format.createTextSampleFormat(null, MimeTypes.TEXT_VTT, Format.NO_VALUE, "en"), C.TIME_UNSET);
        } else {
            return null;
        }
    }

    /*******************************************************************************************
     * Public API
     ******************************************************************************************/

    @Override
    public void ready() {
        this.factory = this.buildDataSource(true);

        MediaSource mediaSource = this.buildVideoSource();
        MediaSource captionSource = this.buildCaptionSource();

        // Merging plays the caption track together with the video, so the PlayerView's subtitle
        // view can show it.
        if (captionSource != null) {
            mediaSource = new MergingMediaSource(mediaSource, captionSource);
        }

        this.exoPlayer.prepare(mediaSource);
        // Plays on its own once buffered only if the paused flag is already false.
        this.exoPlayer.setPlayWhenReady(!this.isPaused);
        // initPosition is in seconds.
        this.exoPlayer.seekTo(TimeUnit.SECONDS.toMillis(this.initPosition));
    }

    @Override
    public void setVideoUri(final Uri uri) {
        this.videoUri = uri;
    }

    @Override
    public void setCaptionsUri(final Uri uri) {
        this.captionsUri = uri;
    }

    @Override
    public void setShowCaptions(final boolean show) {
        // INVISIBLE hides the subtitles but keeps their layout space.
        exoPlayerView.getSubtitleView().setVisibility(show ? VISIBLE : INVISIBLE);
    }

    @Override
    public void setPaused(final boolean paused) {
        this.isPaused = paused;

        // An ended video is not restarted by unpausing; only seekTo resumes it.
        if (this.exoPlayer != null && this.exoPlayer.getPlaybackState() != ExoPlayer.STATE_ENDED)
            this.exoPlayer.setPlayWhenReady(!this.isPaused);
    }

    @Override
    public void setInitPosition(final long initPosition) {
        this.initPosition = initPosition;
    }

    @Override
    public void seekTo(final long milliseconds) {
        if (this.exoPlayer != null) {
            this.exoPlayer.seekTo(milliseconds);
            // After a seek on an ended video, playback resumes from the new position.
            if (this.exoPlayer.getPlaybackState() == ExoPlayer.STATE_ENDED) {
                this.exoPlayer.setPlayWhenReady(true);
            }
        }
    }

    @Override
    public void cleanUp() {
        this.stopPlayback();
    }

    /*******************************************************************************************
     * Exo2 Player.EventListener API
     ******************************************************************************************/

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(
            final TrackGroupArray trackGroups,
            final TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(final boolean isLoading) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    /**
     * READY sends a load event with the duration, position and video size, which is 0x0 when there
     * is no video format. It then restarts the progress loop. ENDED sends an end event, and the
     * loop stops because updateProgress reschedules only while in READY.
     */
    @Override
    public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_READY:
                Format format = this.exoPlayer.getVideoFormat();
                int width = (null != format ? format.width : 0);
                int height = (null != format ? format.height : 0);
                long duration = this.exoPlayer.getDuration();
                long currentPosition = this.exoPlayer.getCurrentPosition();

                this.emitter.load(duration, currentPosition, width, height);
                // A queued message of the running loop is dropped, so only one loop runs.
                this.progressHandler.removeMessages(UPDATE_TIMER_MESSAGE);
                this.progressHandler.sendEmptyMessage(UPDATE_TIMER_MESSAGE);
                break;

            case ExoPlayer.STATE_ENDED:
                duration = this.exoPlayer.getDuration();
                currentPosition = this.exoPlayer.getCurrentPosition();

                this.emitter.end(duration, currentPosition);
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
    }

    /*******************************************************************************************
     * Video Player implementation
     ******************************************************************************************/

    public final void startPlayback() {
        // startPlayback is called on host resume.
        int state = this.exoPlayer.getPlaybackState();

        // In IDLE or ENDED, playWhenReady is not touched; only keep-screen-on changes. A paused
        // view stays paused.
        switch (state) {
            case ExoPlayer.STATE_READY:
            case ExoPlayer.STATE_BUFFERING:
                // Only the stored paused flag decides whether to resume, so a view paused from JS
                // stays paused on resume.
                if (!this.isPaused && !this.exoPlayer.getPlayWhenReady()) {
                    this.exoPlayer.setPlayWhenReady(true);
                }
                break;
            default:
                break;
        }

        // The screen stays on only while the view is not paused.
        this.setKeepScreenOn(!this.isPaused);
    }

    public final void pausePlayback() {
        // isPaused is left as it was, so the next host resume plays again if JS had not paused.
        if (this.exoPlayer.getPlayWhenReady()) {
            this.exoPlayer.setPlayWhenReady(false);
        }

        this.setKeepScreenOn(false);
    }

    public final void stopPlayback() {
        this.setKeepScreenOn(false);
        this.releasePlayer();
    }

    /**
     * Each tick sends one progress event and queues the next tick 250 ms later, but only while the
     * player is READY and set to play. Pausing, buffering or ending ends the chain, and the next
     * READY state starts it again.
     */
    public void updateProgress() {
        if (this.exoPlayer != null) {
            if (this.exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY
                    && this.exoPlayer.getPlayWhenReady()) {
                long duration = this.exoPlayer.getDuration();
                long currentPosition = this.exoPlayer.getCurrentPosition();

                this.emitter.progress(duration, currentPosition);

                Message msg = this.progressHandler.obtainMessage(UPDATE_TIMER_MESSAGE);
                this.progressHandler.sendMessageDelayed(msg, 250);
            }
        }
    }

    public final void releasePlayer() {
        if (this.exoPlayer != null) {
            // Stores the last play intent before the player is gone.
            this.isPaused = !this.exoPlayer.getPlayWhenReady();
            this.exoPlayer.release();
            this.exoPlayer = null;
            this.factory = null;
            this.videoUri = null;
            this.captionsUri = null;
        }

        // Drops any queued tick so no progress event follows the release. The lifecycle listener
        // is also removed, so later host events no longer reach this view.
        this.progressHandler.removeMessages(UPDATE_TIMER_MESSAGE);
        this.reactContext.removeLifecycleEventListener(this);
    }

    /*******************************************************************************************
     * Message Handlers
     ******************************************************************************************/

    private final static int UPDATE_TIMER_MESSAGE = 1;

    /**
     * The weak reference keeps queued messages from holding the view alive. The no-argument
     * Handler constructor binds to the looper of the thread that creates the view.
     */
    public static class ProgressHandler extends Handler {

        public final WeakReference<ExoPlayerView> refView;

        public ProgressHandler(final ExoPlayerView view) {
            this.refView = new WeakReference<ExoPlayerView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the view has been collected, the message is ignored and the loop stops.
            if (msg.what == UPDATE_TIMER_MESSAGE && this.refView.get() != null) {
                this.refView.get().updateProgress();
            }
        }
    }
}
