/*
 * Checks that the OkHttp factory installed by ReactHost pins certificates according to
 * OkHttpCertPin's static settings. It tests against an HTTPS MockWebServer with a fresh
 * certificate for localhost. Each test rewrites those statics through pin(), and restore() puts
 * the saved values back afterwards. The client trusts the test certificate directly, so only
 * pinning decides whether a request fails.
 */
package support.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.facebook.react.modules.network.OkHttpClientProvider;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.host.ReactHost;

@RunWith(RobolectricTestRunner.class)
public class OkHttpCertPinTest {
  /**
   * Read when the test instance is built, before any test changes them, so restore() can put them
   * back.
   */
  private final boolean enabled = OkHttpCertPin.SSL_PINNING_ENABLED;
  private final String hostname = OkHttpCertPin.HOSTNAME;
  private final String hash = OkHttpCertPin.PUBLIC_KEY_HASH;
  private final String backup = OkHttpCertPin.PUBLIC_KEY_HASH_BACKUP;

  private final HeldCertificate certificate =
      new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
  private final MockWebServer server = new MockWebServer();

  @Before
  public void startServer() throws Exception {
    // A new ReactHost installs the factory that OkHttpClientProvider.createClient uses.
    new ReactHost();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
        .sslSocketFactory(), false);
    server.start();
  }

  @After
  public void restore() throws Exception {
    server.shutdown();
    OkHttpCertPin.SSL_PINNING_ENABLED = enabled;
    OkHttpCertPin.HOSTNAME = hostname;
    OkHttpCertPin.PUBLIC_KEY_HASH = hash;
    OkHttpCertPin.PUBLIC_KEY_HASH_BACKUP = backup;
  }

  /** React Native's client, trusting the test certificate as a device would trust a real CA. */
  private Response get() throws Exception {
    HandshakeCertificates trust =
        new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
    // Starting from createClient keeps what the factory configured, such as its pinner. newBuilder
    // replaces only the socket factory and trust manager.
    OkHttpClient client = OkHttpClientProvider.createClient().newBuilder()
        .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager())
        .build();
    server.enqueue(new MockResponse().setBody("ok"));
    return client.newCall(new Request.Builder().url(server.url("/api")).build()).execute();
  }

  private static void pin(boolean enabled, String backupHash) {
    OkHttpCertPin.SSL_PINNING_ENABLED = enabled;
    // localhost is the test certificate's name, so the pins apply to the mock server.
    OkHttpCertPin.HOSTNAME = "localhost";
    OkHttpCertPin.PUBLIC_KEY_HASH = "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";
    OkHttpCertPin.PUBLIC_KEY_HASH_BACKUP = backupHash;
  }

  @Test
  public void pinnedClientReachesTheHostByItsBackupPinAndClosesConnections() throws Exception {
    // CertificatePinner.pin yields the sha256 pin of the test certificate's public key, so the
    // backup pin names the server's real key.
    pin(true, CertificatePinner.pin(certificate.certificate()));

    assertEquals("ok", get().body().string());
    // The pinned client sends Connection: close.
    assertEquals("close", server.takeRequest().getHeader("Connection"));
  }

  @Test
  public void pinnedClientRefusesAHostWhoseKeyMatchesNoPin() {
    pin(true, "sha256/BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB=");

    assertThrows(SSLPeerUnverifiedException.class, this::get);
  }

  @Test
  public void unpinnedClientReachesTheHost() throws Exception {
    // With pinning off, pins that match nothing are ignored and the request succeeds.
    pin(false, "sha256/BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB=");

    assertEquals("ok", get().body().string());
  }
}
