// Test: the TV player is handed out only to the SDK's own provider class, is set up in native code
// (stand-in: ShadowPlayerImpl) and passes the display's surface to it, keeping the screen on.
package com.telteren.android.tvapi.impl

import android.view.Surface
import android.view.SurfaceHolder
import com.telteren.android.tvapi.common.a
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import android.graphics.SurfaceTexture

@RunWith(RobolectricTestRunner::class)
class PlayerImplTest {
    @Test
    fun playerForTheSdkOnlyAndItsSurface() {
        // Before a().player() runs there is no instance, so any caller gets null. Afterwards the
        // same call with an arbitrary object returns the instance that a() created.
        assertNull(PlayerImpl.getInstance(Any()))
        val player = a().player()
        assertNotNull(player)
        assertSame(player, PlayerImpl.getInstance(Any()))
        // A nativeContext of 1 shows that the native setup ran during construction and stored its
        // handle in the player.
        assertEquals(1L, ReflectionHelpers.getField<Long>(player, "nativeContext"))
        // SurfaceTexture(0) only provides a Surface object whose identity can be checked after
        // setDisplay.
        val surface = Surface(SurfaceTexture(0))
        var keepOn = false
        // Only getSurface and setKeepScreenOn matter to setDisplay here; the other members are
        // inert so that any other call has no effect.
        val holder = object : SurfaceHolder {
            override fun getSurface() = surface
            override fun setKeepScreenOn(screenOn: Boolean) { keepOn = screenOn }
            override fun addCallback(callback: SurfaceHolder.Callback?) {}
            override fun removeCallback(callback: SurfaceHolder.Callback?) {}
            override fun isCreating() = false
            override fun setType(type: Int) {}
            override fun setFixedSize(width: Int, height: Int) {}
            override fun setSizeFromLayout() {}
            override fun setFormat(format: Int) {}
            override fun lockCanvas() = null
            override fun lockCanvas(dirty: android.graphics.Rect?) = null
            override fun unlockCanvasAndPost(canvas: android.graphics.Canvas?) {}
            override fun getSurfaceFrame() = android.graphics.Rect()
        }
        player!!.setDisplay(holder)
        // The shadow records the surface handed to the native side. It must be the same object the
        // holder returned, not a copy.
        assertSame(surface, Shadow.extract<ShadowPlayerImpl>(player).videoSurface)
        assertTrue(keepOn)
    }
}
