/*
 * Checks the RTL module's synchronous methods in a Robolectric app. Forcing RTL must show in
 * I18nUtil's isRTL for the app context. Language settings hold one locale and isRTL pair: each
 * save replaces it, and clear removes it.
 */
package com.evrenor.i18nrtl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.i18nmanager.I18nUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.host.ReactHost;

@RunWith(RobolectricTestRunner.class)
public class EvrenorI18nRtlModuleTest {
  private final ReactHost host = new ReactHost();
  private final EvrenorI18nRtlModule module = host.module(EvrenorI18nRtlModule.class);

  @Test
  public void forceRTLUpdateSyncTurnsRtlOnAndOffAppWide() {
    I18nUtil i18n = I18nUtil.getInstance();

    // The device's language is left to right, so only an allowed and forced RTL makes isRTL true.
    module.forceRTLUpdateSync(true);
    assertTrue(i18n.isRTL(host.context));

    module.forceRTLUpdateSync(false);
    assertFalse(i18n.isRTL(host.context));
  }

  @Test
  public void languageSettingsKeepOnePairUntilCleared() {
    module.saveLanguageSettingsSync("ar", true);
    WritableMap saved = module.getLanguageSettingsSync();
    assertEquals("ar", saved.getString("locale"));
    assertTrue(saved.getBoolean("isRTL"));

    // The second save replaces both fields, not just the locale.
    module.saveLanguageSettingsSync("en", false);
    WritableMap replaced = module.getLanguageSettingsSync();
    assertEquals("en", replaced.getString("locale"));
    assertFalse(replaced.getBoolean("isRTL"));

    module.clearLanguageSettingsSync();
    assertNull(module.getLanguageSettingsSync());

    // Saving a null locale right after clearing still reads back as null, so no partial pair is
    // ever returned.
    module.saveLanguageSettingsSync(null, true);
    assertNull(module.getLanguageSettingsSync());
  }
}
