/*
 * Builds a fake React Native host for Robolectric tests. Modules and view managers are looked up
 * from the app's package list. Every call native code makes into a JavaScript module is recorded
 * in jsCalls. Tests wait for a named call with next, which also drives the main looper so that
 * posted work can run. Constructing a host installs the OkHttp factory, so clients created
 * afterwards carry its settings.
 */
package support.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrenor.i18nrtl.EvrenorI18nRtlPackage;
import com.evrenor.reactnative.videoplayer.VideoPlayerPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import support.externalplayer.ExternalPlayerPackage;
import support.okhttp.OkHttpCertPin;

/**
 * Stands in for the React Native app that loads this project. The app's part: the packages as its
 * MainApplication.getPackages() returns them, and OkHttpCertPin handed to OkHttpClientProvider.
 * The JavaScript side: a ReactApplicationContext whose JavaScript modules record every call that
 * native code makes into JavaScript, and a ThemedReactContext over it for views.
 */
public class ReactHost {

  /**
   * Each call builds new packages, so module and viewManager return fresh instances every time.
   */
  public static List<ReactPackage> getPackages() {
    return Arrays.<ReactPackage>asList(
      new ExternalPlayerPackage(),
      new EvrenorI18nRtlPackage(),
      new VideoPlayerPackage()
    );
  }


  /** The arguments of each call into JavaScript, in order. */
  public final BlockingQueue<Object[]> jsCalls = new LinkedBlockingQueue<>();

  public final ReactApplicationContext context =
      new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
        @Override
        public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
          // Each call makes a new proxy for the requested JavaScript module interface. Any method
          // on it appends its argument array to jsCalls and returns null.
          return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
              (proxy, method, args) -> {
                jsCalls.add(args);
                return null;
              }));
        }
      };

  public final ThemedReactContext themedContext = new ThemedReactContext(context, context) {
    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
      // Views emit through the same recording context, so their events land in the same jsCalls
      // queue.
      return context.getJSModule(type);
    }
  };

  /** What MainApplication.onCreate does before networking starts. */
  public ReactHost() {
    OkHttpClientProvider.setOkHttpClientFactory(new OkHttpCertPin());
  }

  public <T extends NativeModule> T module(Class<T> type) {
    // The first match in package order wins.
    for (ReactPackage reactPackage : getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        if (type.isInstance(module)) {
          return type.cast(module);
        }
      }
    }
    throw new AssertionError("no package creates " + type);
  }

  public ViewManager viewManager(String name) {
    for (ReactPackage reactPackage : getPackages()) {
      for (ViewManager manager : reactPackage.createViewManagers(context)) {
        if (manager.getName().equals(name)) {
          return manager;
        }
      }
    }
    throw new AssertionError("no package creates " + name);
  }

  /**
   * The next call into JavaScript for the event named, skipping others, while the main looper
   * runs in small steps; fails after ten seconds.
   */
  public Object[] next(String event) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < end) {
      // Waits up to 5 ms of real time. Only when nothing arrived does it advance the main looper
      // by 20 ms, so queued calls are read before time moves on.
      Object[] args = jsCalls.poll(5, TimeUnit.MILLISECONDS);
      if (args == null) {
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
      } else if (Arrays.asList(args).contains(event)) {
        return args;
      }
    }
    throw new AssertionError("JavaScript got no " + event);
  }
}
