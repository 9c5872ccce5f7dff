/*
 * Stand-in for the part of React Native's bridge that needs its native library: Arguments.createMap
 * hands back React Native's own JavaOnlyMap in place of the native map, which cannot load on the JVM.
 */
package stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    protected static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
