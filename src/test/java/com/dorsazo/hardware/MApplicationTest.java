/*
 * Boots the test application and checks that it is MApplication, that App hands back that very
 * instance as its context, and that the default uncaught-exception handler is CrashHandler's
 * instance.
 */
package com.dorsazo.hardware;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.crash.CrashHandler;
import ashy.earl.common.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MApplicationTest {
    @Test
    public void bootSetsAppContextAndCrashHandler() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MApplication);
        assertSame(RuntimeEnvironment.getApplication(), App.getAppContext());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }
}
