/*
 * React Native bridge module whose methods run synchronously on the JavaScript call. One switches
 * app-wide RTL layout through React Native's I18nUtil; the others write, remove and read a locale
 * string plus an RTL flag in a private SharedPreferences file under the two keys below. Every
 * method swallows exceptions, so a failure reaches JavaScript as no effect or a null result.
 */
package com.evrenor.i18nrtl;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.i18nmanager.I18nUtil;

/**
 * Handles RTL/LTR layout at a native level.
 * The only features available are:
 * 1) enable or disable RTL layout flipping app-wide
 * 2) Save a pair of {locale, isRTL} and read it back
 */
public class EvrenorI18nRtlModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;
  /**
   * JavaScript looks the module up by this name, not by the class name, so changing it breaks
   * callers.
   */
  private static final String MODULE_NAME = "DoceboI18nRtl";
  private static final String PREFS_NAME = "DoceboI18nRtlPrefs";
  private static final String LOCALE_KEY = "EvrenorI18nRtl_Locale";
  private static final String IS_RTL_KEY = "EvrenorI18nRtl_IsRTL";

  public EvrenorI18nRtlModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  private SharedPreferences getSharedPreferences() {
    return this.reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public void forceRTLUpdateSync(final boolean isRTL) {
    try {
      I18nUtil sharedI18nUtilInstance = I18nUtil.getInstance();
      // Allow and force get the same value, so passing false also stops RTL from being allowed.
      sharedI18nUtilInstance.allowRTL(this.reactContext, isRTL);
      sharedI18nUtilInstance.forceRTL(this.reactContext, isRTL);
    } catch (Exception e) {}
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public void saveLanguageSettingsSync(final String locale, final boolean isRTL) {
    try {
      SharedPreferences sharedPreferences = getSharedPreferences();
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putBoolean(IS_RTL_KEY, isRTL);
      editor.putString(LOCALE_KEY, locale);
      // apply() persists the values to disk asynchronously, but later reads in this process see
      // them at once.
      editor.apply();
    } catch (Exception e) {}
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public void clearLanguageSettingsSync() {
    try {
      SharedPreferences sharedPreferences = getSharedPreferences();
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.remove(LOCALE_KEY);
      editor.remove(IS_RTL_KEY);
      editor.apply();
    } catch (Exception e) {}
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public WritableMap getLanguageSettingsSync() {
    try {
      SharedPreferences sharedPreferences = getSharedPreferences();
      String locale = sharedPreferences.getString(LOCALE_KEY, null);
      // The locale alone decides whether a result exists: after clearLanguageSettingsSync it is
      // null, so the method returns null rather than a map with isRTL defaulting to false.
      if (locale != null) {
        boolean isRTL = sharedPreferences.getBoolean(IS_RTL_KEY, false);
        WritableMap result = Arguments.createMap();
        result.putString("locale", locale);
        result.putBoolean("isRTL", isRTL);
        return result;
      }
    } catch (Exception e) {
      // Silently ignore
    }
    
    return null;
  }
}
