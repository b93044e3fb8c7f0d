/*
 * Renders VideoPlayer views through the registered manager under Robolectric. The views play short
 * silent WAV files from temporary files or a MockWebServer, and their events are read from
 * ReactHost's recorded JavaScript calls. The tests cover playing to the end, a second view after a
 * drop, cookies for signed URLs, captions, and how host pause and resume drive playback. The main
 * looper runs only when a helper idles it, and event, assertQuiet and progressEventsNow each
 * advance it differently.
 */
package com.evrenor.reactnative.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.host.ReactHost;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private final ReactHost host = new ReactHost();
  private final ViewManager manager = host.viewManager("VideoPlayer");
  /**
   * Each created view takes the next tag, so views within one test never share an id.
   */
  private int nextTag = 11;

  /** Two seconds of silence as 8 kHz, 16-bit mono PCM WAV. */
  private static byte[] wav() {
    // 2 seconds × 8000 samples × 2 bytes gives 32000 data bytes. allocate fills them with zeros,
    // which makes the silence, and the 44-byte header goes before them.
    int data = 2 * 8000 * 2;
    ByteBuffer wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
    wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data)
        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
        .putShort((short) 2).putShort((short) 16)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
    return wav.array();
  }

  private String wavFile() throws IOException {
    File file = folder.newFile();
    Files.write(file.toPath(), wav());
    // A file: Uri string, the form the videoUri prop takes.
    return Uri.fromFile(file).toString();
  }

  /** Renders the view as JavaScript does: props first, then the "ready" command. */
  private VideoPlayerView play(Object... props) {
    // createView applies the props map while creating the view, as a mount does.
    VideoPlayerView view = (VideoPlayerView) manager.createView(nextTag++, host.themedContext,
        new ReactStylesDiffMap(JavaOnlyMap.of(props)), null, null);
    manager.receiveCommand(view, "ready", null);
    return view;
  }

  private ReadableMap event(String name, VideoPlayerView view) throws InterruptedException {
    Object[] args = host.next(name);
    // The view id comes first and the event data third. The id check stops an event from another
    // view from passing.
    assertEquals(view.getId(), args[0]);
    return (ReadableMap) args[2];
  }

  /** Runs the main looper for a second and asserts that JavaScript got no call. */
  private void assertQuiet() throws InterruptedException {
    host.jsCalls.clear();
    // Each step gives 20 ms of looper time plus a short real sleep, so the player's own thread
    // also gets wall-clock time to post anything it would send.
    for (int step = 0; step < 50; step++) {
      shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
      Thread.sleep(5);
    }
    assertNull(host.jsCalls.peek());
  }

  /** Runs what the main looper holds now, with no time passing, and counts progress events. */
  private int progressEventsNow() {
    host.jsCalls.clear();
    // idle runs only tasks already due and does not move the clock, so delayed progress ticks
    // cannot add to the count.
    shadowOf(Looper.getMainLooper()).idle();
    int count = 0;
    for (Object[] args : host.jsCalls) {
      if (args[1].equals("onVideoProgress")) {
        count++;
      }
    }
    return count;
  }

  @Test
  public void playsAVideoToItsEndAndASecondAfterTheFirstWasDropped() throws Exception {
    VideoPlayerView first = play("videoUri", wavFile(), "paused", false);
    // The WAV was built two seconds long; the match allows 0.01.
    assertEquals(2.0, event("onVideoLoad", first).getDouble("duration"), 0.01);
    event("onVideoEnd", first);
    // Dropping releases the first view before the second one is made, and the second must still
    // reach its end.
    manager.onDropViewInstance(first);

    VideoPlayerView second = play("videoUri", wavFile(), "paused", false);
    event("onVideoEnd", second);
  }

  @Test
  public void signedUrlsSendTheirCookie() throws Exception {
    try (MockWebServer server = new MockWebServer()) {
      server.setDispatcher(new Dispatcher() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
          return new MockResponse().setBody(new Buffer().write(wav()));
        }
      });
      String video = server.url("/video.wav").toString();

      // Policy, Signature and Key-Pair-Id together become one Cookie header, each name given a
      // fixed prefix.
      VideoPlayerView signed = play("videoUri", video + "?Policy=p&Signature=s&Key-Pair-Id=k");
      event("onVideoLoad", signed);
      assertEquals("CloudFront-Policy=p;CloudFront-Signature=s;CloudFront-Key-Pair-Id=k",
          server.takeRequest().getHeader("Cookie"));
      manager.onDropViewInstance(signed);

      // Without Key-Pair-Id no cookie is sent. The loop skips requests left over from the first
      // view until the one for this URL arrives.
      VideoPlayerView unsigned = play("videoUri", video + "?Policy=p&Signature=s");
      event("onVideoLoad", unsigned);
      RecordedRequest request;
      do {
        request = server.takeRequest();
      } while (!request.getPath().endsWith("Signature=s"));
      assertNull(request.getHeader("Cookie"));
    }
  }

  @Test
  public void playsWithCaptions() throws Exception {
    File captions = folder.newFile("captions.vtt");
    Files.write(captions.toPath(),
        "WEBVTT\n\n00:00.000 --> 00:01.000\nHello\n".getBytes(StandardCharsets.UTF_8));

    VideoPlayerView view = play("videoUri", wavFile(),
        "captionsUri", Uri.fromFile(captions).toString(), "showCaptions", true, "paused", false);
    event("onVideoEnd", view);
  }

  @Test
  public void hostPauseAndResumeDrivePlaybackUntilDropped() throws Exception {
    VideoPlayerView view = play("videoUri", wavFile(), "paused", false);
    // With the host paused, the video still loads and reports it but must not play on.
    host.context.onHostPause();
    event("onVideoLoad", view);
    assertQuiet();

    host.context.onHostResume(null);
    event("onVideoEnd", view);
    // Seeking to 0 after the end plays the whole file again, to a second end.
    manager.receiveCommand(view, "seekTo", JavaOnlyArray.of(0.0));
    event("onVideoEnd", view);
    manager.onDropViewInstance(view);

    // Without paused=false the prop's default of true holds, so a resume must not start playback
    // or keep the screen on.
    VideoPlayerView waiting = play("videoUri", wavFile());
    event("onVideoLoad", waiting);
    host.context.onHostPause();
    host.context.onHostResume(null);
    assertQuiet();
    assertFalse(waiting.getKeepScreenOn());

    // The player's own thread is held, so it cannot end the two seconds before the loops run.
    Looper playback = ((ExoPlayerView) waiting).exoPlayer.getPlaybackLooper();
    shadowOf(playback).pause();
    // Unpausing the prop and then cycling the host must post exactly one progress event now.
    manager.updateProperties(waiting, new ReactStylesDiffMap(JavaOnlyMap.of("paused", false)));
    host.context.onHostPause();
    host.context.onHostResume(null);
    assertEquals(1, progressEventsNow());
    shadowOf(playback).unPause();
    manager.onDropViewInstance(waiting);
    // A resume after the drop must reach no dropped view.
    host.context.onHostResume(null);
    assertQuiet();
  }
}
