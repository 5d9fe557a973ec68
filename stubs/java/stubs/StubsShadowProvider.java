/*
 * Stand-in for the ShadowProvider that Robolectric's annotation processor would generate for the
 * stubs' shadows: without it Robolectric calls no @Resetter of a user-defined shadow. Registered
 * in META-INF/services, it resets the stub torrent session (ShadowLibTorrent.reset) after each
 * test; it adds no shadows and no packages (robolectric.properties lists those).
 */
package stubs;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class StubsShadowProvider implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        ShadowLibTorrent.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
