// Test: MethodCache finds a hidden method (Util.myUserId) and throws its stored lookup failure for a missing one, from the first call on.
package ashy.earl.magicshell.module.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.UserHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MethodCacheTest {
    @Test
    public void missingMethodThrowsStoredErrorFromFirstCall() {
        // An existing method: Util.myUserId, reached through the cache, matches
        // UserHandle.myUserId called directly.
        assertEquals(UserHandle.myUserId(), Util.myUserId());

        MethodCache<UserHandle, Integer> missing = new MethodCache<>(UserHandle.class, "noSuchMethod");
        RuntimeException first = assertThrows(RuntimeException.class, () -> missing.invoke(null));
        // The failure wraps the lookup's NoSuchMethodException as its cause.
        assertTrue(first.getCause() instanceof NoSuchMethodException);
        // The second call throws the very same exception object rather than one from a new lookup.
        assertSame(first, assertThrows(RuntimeException.class, () -> missing.invoke(null)));
    }
}
