/*
 * Drives a real DcdPlayer server over HTTP on a free local port. It checks served files,
 * keepalive, JSONP and form requests, and the 501 answer for anything else. Requests that wait on
 * JavaScript go to the browser thread. The test thread then takes the forwarded request from
 * ReactHost's recorded calls and answers through the module's notify methods, which releases the
 * waiting HTTP response. Each test gets its own temporary root folder.
 */
package com.evrenor.dcdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.host.ReactHost;

@RunWith(RobolectricTestRunner.class)
public class DcdPlayerTest {
  @Rule public TemporaryFolder root = new TemporaryFolder();

  private final ReactHost host = new ReactHost();
  private final OkHttpClient http = new OkHttpClient();
  private final ExecutorService browser = Executors.newSingleThreadExecutor();
  private DcdPlayerModule player;
  private String base;

  @Before
  public void start() throws Exception {
    int port;
    // Binding port 0 lets the system pick a free port. The socket is closed at once so the player
    // can bind that same number.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    base = "http://localhost:" + port;
    player = host.module(DcdPlayerModule.class);
    player.start(port, root.getRoot().getPath());
  }

  @After
  public void stop() {
    player.stop();
    // shutdownNow interrupts the browser thread rather than waiting for a request still in
    // progress.
    browser.shutdownNow();
  }

  private Response call(String method, String path, RequestBody body) throws Exception {
    return http.newCall(new Request.Builder().url(base + path).method(method, body).build()).execute();
  }

  private Future<String> send(String method, String path, RequestBody body) {
    // Runs the request on the single browser thread and returns its body later. The server holds
    // the response until the test answers through the module.
    return browser.submit(() -> call(method, path, body).body().string());
  }

  /** The request that JavaScript gets next, as the event's data. */
  private ReadableMap jsRequest() throws InterruptedException {
    // emit receives the event name and then its data, so index 1 is the request map.
    return (ReadableMap) host.next(DcdPlayerModule.EVENT_NAME)[1];
  }

  @Test
  public void servesFilesAndAnswersKeepalive() throws Exception {
    File file = new File(root.newFolder("downloaded", "sco1"), "index.html");
    Files.write(file.toPath(), "<h1>lesson</h1>".getBytes(StandardCharsets.UTF_8));

    assertEquals("<h1>lesson</h1>", call("GET", "/downloaded/sco1/index.html", null).body().string());
    // These run on the test thread, so keepalive and closePlayer must be answered with 200 without
    // asking JavaScript.
    assertEquals(200, call("GET", "/lms?r=scormorg/scormapi/keepalive", null).code());
    assertEquals(200, call("GET", "/lms?r=scormorg/default/closePlayer", null).code());
  }

  @Test
  public void loadRemoteScoWaitsForJavaScriptAndAnswersJsonp() throws Exception {
    // Sent from the browser thread because the answer waits for JavaScript. jsoncallback=cb asks
    // for the body wrapped as a cb(...); call.
    Future<String> response = send("GET", "/lms?r=scormorg/scormapi/LoadRemoteSco&jsoncallback=cb", null);

    assertEquals("LoadRemoteSco", jsRequest().getString("request"));
    HashMap<String, Object> cmi = new HashMap<>();
    cmi.put("cmi.core.lesson_status", "incomplete");
    cmi.put("cmi.suspend_data", "page=3");
    player.notifyLoadRemoteSco(JavaOnlyMap.of("success", true, "message", "ok", "title", "Safety",
        "launchUrl", "/downloaded/sco1/index.html", "cmi", cmi));

    String body = response.get();
    assertTrue(body, body.startsWith("cb(") && body.endsWith(");"));
    // Index 3 skips "cb(" and length - 2 drops ");", leaving only the JSON object.
    JSONObject json = new JSONObject(body.substring(3, body.length() - 2));
    assertTrue(json.getBoolean("success"));
    assertEquals("ok", json.getString("message"));
    assertEquals("Safety", json.getString("title"));
    assertEquals("/downloaded/sco1/index.html", json.getString("launchUrl"));
    assertEquals("incomplete", json.getJSONObject("cmi").getString("cmi.core.lesson_status"));
    assertEquals("page=3", json.getJSONObject("cmi").getString("cmi.suspend_data"));
  }

  /**
   * Each cmi[key] field is expected in the request's cmi map under key, and id_item is expected as
   * scoId.
   */
  private static FormBody scoreForm() {
    return new FormBody.Builder()
        .add("cmi[cmi.core.lesson_status]", "passed")
        .add("cmi[cmi.core.score.raw]", "87")
        .add("id_item", "42")
        .build();
  }

  private static void assertScoreRequest(String command, ReadableMap request) {
    assertEquals(command, request.getString("request"));
    assertEquals("42", request.getString("scoId"));
    ReadableMap cmi = request.getMap("cmi");
    // The size of 2 shows that id_item does not leak into cmi: only the two cmi[...] fields are
    // counted.
    assertEquals(2, cmi.toHashMap().size());
    assertEquals("passed", cmi.getString("cmi.core.lesson_status"));
    assertEquals("87", cmi.getString("cmi.core.score.raw"));
  }

  @Test
  public void commitAndFinishForwardCmiAndAnswerJavaScriptsReply() throws Exception {
    // Commit and Finish run one after the other on the single browser thread. Each is released by
    // its own notify call.
    Future<String> commit = send("POST", "/scormcmd/Commit", scoreForm());
    assertScoreRequest("Commit", jsRequest());
    player.notifyCommitCmd(JavaOnlyMap.of("success", true, "message", "saved"));
    JSONObject committed = new JSONObject(commit.get());
    assertTrue(committed.getBoolean("success"));
    assertEquals("saved", committed.getString("message"));

    Future<String> finish = send("POST", "/scormcmd/Finish", scoreForm());
    assertScoreRequest("Finish", jsRequest());
    player.notifyFinishCmd(JavaOnlyMap.of("success", false, "message", "offline", "nextToPlay", "43"));
    JSONObject finished = new JSONObject(finish.get());
    // JavaScript's reply is passed through whole, so a false success and the extra nextToPlay
    // field reach the page as given.
    assertEquals(false, finished.getBoolean("success"));
    assertEquals("offline", finished.getString("message"));
    assertEquals("43", finished.getString("nextToPlay"));
  }

  @Test
  public void answersWhatItDoesNotHandleWith501() throws Exception {
    // The server answers 501 for six cases: an lms call with no r, an unknown r, a path it does
    // not serve, an unknown scormcmd command, an unknown POST path, and a known command sent with
    // PUT.
    assertEquals(501, call("GET", "/lms", null).code());
    assertEquals(501, call("GET", "/lms?r=scormorg/scormapi/unknown", null).code());
    assertEquals(501, call("GET", "/other/file.txt", null).code());
    assertEquals(501, call("POST", "/scormcmd/Delete", scoreForm()).code());
    assertEquals(501, call("POST", "/other", scoreForm()).code());
    assertEquals(501, call("PUT", "/scormcmd/Commit", scoreForm()).code());
  }

  @Test
  public void stopClosesThePort() {
    player.stop();

    // After stop nothing listens on the port, so the connection itself fails.
    assertThrows(ConnectException.class, () -> call("GET", "/lms?r=scormorg/scormapi/keepalive", null));
  }
}
