/*
 * Builds the OkHttp client React Native's network module uses: HTTP/1.1 only, no retries,
 * 40-second timeouts, React's cookie jar, and a Connection: close header on each request. The
 * static fields are read on every call, so changes apply only to clients built afterwards.
 */
package support.okhttp;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.ReactCookieJarContainer;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class OkHttpCertPin implements OkHttpClientFactory {

  public static boolean SSL_PINNING_ENABLED = false;
  public static String HOSTNAME = "CHANGE_WITH_DOMAIN";
  public static String PUBLIC_KEY_HASH = "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";
  public static String PUBLIC_KEY_HASH_BACKUP = "sha256/BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB=";
  @Override
  public OkHttpClient createNewNetworkModuleClient() {
    OkHttpClient.Builder client = new OkHttpClient.Builder()
      .protocols(Collections.singletonList(Protocol.HTTP_1_1))
      .retryOnConnectionFailure(false)
      .connectTimeout(40000, TimeUnit.MILLISECONDS)
      .readTimeout(40000, TimeUnit.MILLISECONDS)
      .writeTimeout(40000, TimeUnit.MILLISECONDS)
      .cookieJar(new ReactCookieJarContainer());

    // Disable connection reuse for every request
    client.addInterceptor(chain -> chain.proceed(
      chain.request().newBuilder()
        .addHeader("Connection", "close")
        .build()
    ));

    // When pinning is on, a connection to HOSTNAME succeeds if the server's chain holds a key
    // matching either hash. The backup hash lets one key be rotated without breaking connections.
    if (SSL_PINNING_ENABLED) {
      CertificatePinner certificatePinner = new CertificatePinner.Builder()
              .add(HOSTNAME, PUBLIC_KEY_HASH)
              .add(HOSTNAME, PUBLIC_KEY_HASH_BACKUP)
              .build();
      client.certificatePinner(certificatePinner);
    }
    return client.build();
  }
}
