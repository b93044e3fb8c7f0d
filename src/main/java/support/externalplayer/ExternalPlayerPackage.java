/*
 * Hands React Native a single DcdPlayerModule native module, bound to the application context, so
 * JavaScript can call it; no native views are provided.
 */
package support.externalplayer;

import com.evrenor.dcdplayer.DcdPlayerModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * External Player Package
 */
public class ExternalPlayerPackage implements ReactPackage {

  /**
   * Each call builds a fresh module from the supplied context, returned in a fixed-size list.
   */
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Registers only the player module.
    return Arrays.<NativeModule>asList(
      new DcdPlayerModule(reactContext)
    );
  }

  /**
   * An empty list, not null, is returned.
   */
  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // No view managers are exported.
    return Collections.emptyList();
  }
}
