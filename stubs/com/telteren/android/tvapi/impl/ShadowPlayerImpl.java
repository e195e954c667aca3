// Stand-in for the TV vendor's JNI library playerimpl_jni (native code, not loadable on the JVM): the
// bodies of PlayerImpl's native methods, as a Robolectric shadow (robolectric.properties). setup gives the
// player its native context; the video surface handed to native code is kept.
package com.telteren.android.tvapi.impl;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

/** The native player: its context and the surface it draws on. */
@DoNotInstrument
@Implements(value = PlayerImpl.class, isInAndroidSdk = false)
public class ShadowPlayerImpl {
    @RealObject
    private PlayerImpl real;
    private Surface videoSurface;

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(Object player) {
        ReflectionHelpers.setField(real, "nativeContext", 1L);
    }

    @Implementation
    protected void native_finalize() {
        ReflectionHelpers.setField(real, "nativeContext", 0L);
    }

    @Implementation
    protected void _setVideoSurface(Surface surface) {
        videoSurface = surface;
    }

    public Surface getVideoSurface() {
        return videoSurface;
    }
}
