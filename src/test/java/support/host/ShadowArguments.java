/*
 * When installed as Robolectric's shadow for Arguments, createMap and createArray return
 * JavaOnlyMap and JavaOnlyArray. Maps built for events can then be read back in tests, as the
 * ReadableMap casts on recorded calls do.
 */
package support.host;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for React Native's native bridge library, which can't load on a desktop JVM: the maps
 * and arrays that native code builds for JavaScript are plain Java ones.
 */
@Implements(Arguments.class)
public class ShadowArguments {

  @Implementation
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  @Implementation
  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }
}
