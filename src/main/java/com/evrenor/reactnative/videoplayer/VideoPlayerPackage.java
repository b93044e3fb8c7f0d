/*
 * Registers the VideoPlayer view manager with React Native. The package has no native modules, so
 * JavaScript reaches the player only as a view. Each createViewManagers call builds a new
 * VideoPlayerViewManager.
 */
package com.evrenor.reactnative.videoplayer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Video Player Package
 */
public class VideoPlayerPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Arrays.<ViewManager>asList(
      new VideoPlayerViewManager()
    );
  }
}
