/*
 * Registers the app's RTL native module with React Native. Each call to createNativeModules builds
 * one new EvrenorI18nRtlModule on the given context. The package adds no view managers.
 */
package com.evrenor.i18nrtl;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * I18n RTL Package
 */
public class EvrenorI18nRtlPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(
      new EvrenorI18nRtlModule(reactContext)
    );
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
