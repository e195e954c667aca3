/*
 * Singleton bridge between Java and a native player library, which it loads and initializes once
 * when the class loads. The constructor binds a Handler to a Looper and passes native_setup a weak
 * reference to the new object, and nativeContext holds the native state. setDisplay forwards the
 * display Surface to native code and keeps the screen on. MessageHandler sorts incoming message
 * codes into ATV, DTV, TV or player event groups. For a few codes the group depends on the current
 * input source reported by TvManager.
 */
package com.telteren.android.tvapi.impl;

import atv.AtvEventListener;
import display.SurfaceSetter;
import dtv.DtvEventListener;
import core.errors.FixedMessageException;
import listener.PlayerEventListener;
import listener.TvEventListener;
import source.InputSourceType;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.telteren.android.tvapi.common.TvManager;

import java.lang.ref.WeakReference;

public class PlayerImpl implements SurfaceSetter {
    /**
     * Runs on the Looper chosen in the constructor and reads the owning player's nativeContext to
     * decide whether events are handled yet.
     */
    private class MessageHandler extends Handler {
        private PlayerImpl player;
        public MessageHandler(PlayerImpl player, Looper looper) {
            super(looper);
            this.player = player;
        }

        @Override
        public void handleMessage(Message msg) {
            // Ignore events until the native side is set up
            if (player.nativeContext == 0L) {
                return;
            }
            getPlayerEventListener();
            // Codes are grouped by the listener getter each case calls. 1001 and 1002 go to ATV, a
            // long list goes to DTV, and another long list goes to TV.
            switch(msg.what) {
                case 1001:
                case 1002:
                    getAtvEventListener();
                    return;
                case 1:
                case 2001:
                case 2004:
                case 2006:
                case 3001:
                case 4001:
                case 5001:
                case 5002:
                case 5003:
                case 6001:
                case 6002:
                case 6003:
                case 6004:
                case 7001:
                case 8001:
                case 9001:
                case 9002:
                case 9003:
                case 10001:
                case 12001:
                case 12002:
                case 12003:
                case 12004:
                case 15017:
                    getDtvEventListener();
                    return;
                case 2003:
                case 2005:
                case 3002:
                case 4002:
                case 13001:
                case 14001:
                case 15001:
                case 15002:
                case 15003:
                case 15004:
                case 15005:
                case 15006:
                case 15007:
                case 15008:
                case 15009:
                case 15010:
                case 15011:
                case 15012:
                case 15013:
                case 15014:
                case 15015:
                case 15016:
                case 16001:
                case 17001:
                case 17002:
                case 17003:
                case 17004:
                    getTvEventListener();
                    return;
                case 2002:
                case 11001:
                case 11002:
                    // Dispatch depends on the current input source
                    InputSourceType sourceType = getInputSourceType();
                    // A null source means the TvManager lookup failed, so these codes fall back to
                    // the TV group.
                    if (sourceType == null) {
                        getTvEventListener();
                        return;
                    }

                    switch (sourceType) {
                        case E_INPUT_SOURCE_ATV:
                            getAtvEventListener();
                            break;
                        case E_INPUT_SOURCE_DTV:
                            getDtvEventListener();
                            break;
                        default:
                            getTvEventListener();
                            break;
                    }
                    return;
                // These codes are accepted silently: no listener getter is called and nothing is
                // logged.
                case 3003:
                case 18001:
                    return;
                default:
                    // Any code not listed above is only logged, so new event codes need a case
                    // here.
                    Log.e(TAG, "Unknown message, type = " + msg.what);
            }
        }
    }

    /**
     * Returns null instead of throwing when TvManager raises FixedMessageException, after printing
     * the stack trace.
     */
    private static InputSourceType getInputSourceType() {
        InputSourceType sourceType = null;
        try {
            sourceType = TvManager.getInstance().getCurrentInputSource();
        } catch (FixedMessageException e) {
            e.printStackTrace();
        }
        return sourceType;
    }

    // No listeners are registered; these always return null
    private PlayerEventListener getPlayerEventListener() {
        return null;
    }

    private DtvEventListener getDtvEventListener() {
        return null;
    }

    private AtvEventListener getAtvEventListener() {
        return null;
    }

    private TvEventListener getTvEventListener() {
        return null;
    }

    private static PlayerImpl instance = null;
    /**
     * Prefers the calling thread's Looper, then the main Looper. handler stays null only if
     * neither exists.
     */
    protected PlayerImpl() {
        Looper looper;
        if((looper = Looper.myLooper()) != null) {
            handler = new MessageHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            handler = new MessageHandler(this, looper);
        } else {
            handler = null;
        }

        // A weak reference lets the native side keep a handle without making this object reachable
        // by that handle alone.
        native_setup(new WeakReference<PlayerImpl>(this));
    }
    // Only hands out the instance to callers of the expected class
    protected static PlayerImpl getInstance(Object checker) {
        // A new instance is only created when the checker's class name matches this exact string,
        // and a null checker throws NullPointerException. Every caller gets the current instance,
        // which stays null until a matching call has created it.
        if (checker.getClass().getName().equals("com.telteren.android.tvapi.common.a")) {
            if (instance == null) {
                synchronized(PlayerImpl.class) {
                    if (instance == null) {
                        instance = new PlayerImpl();
                    }
                }
            }
        }
        return instance;
    }

    private SurfaceHolder surfaceHolder;
    private Surface surface;
    /**
     * Does nothing until a SurfaceHolder has been set.
     */
    private void applyKeepScreenOn() {
        if (surfaceHolder != null) {
            surfaceHolder.setKeepScreenOn(true);
        }
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        // A null holder clears the stored Surface, so native code receives null and the video
        // output is detached.
        if (surfaceHolder != null) {
            surface = surfaceHolder.getSurface();
        } else {
            surface = null;
        }
        _setVideoSurface(surface);
        // Runs after the native call, so keep-screen-on is applied only to a holder that has been
        // stored.
        applyKeepScreenOn();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        native_finalize();
        // Clearing the static reference lets the next matching getInstance call build and set up a
        // fresh instance.
        instance = null;
    }

    private MessageHandler handler;
    private static final String TAG = "PlayerImpl";
    /**
     * Zero means native setup has not filled this in, and handleMessage drops all messages while
     * it is zero.
     */
    private long nativeContext; // accessed by native methods

    private static final native void native_init();
    private final native void native_setup(Object player);
    private final native void native_finalize();
    private native void _setVideoSurface(Surface surface);

    static {
        // If loading fails the error is only printed. Later calls to the native methods would then
        // throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("playerimpl_jni");
            native_init();
        } catch (UnsatisfiedLinkError ule) {
            System.err.println("Cannot load playerimpl_jni library:\n" + ule.toString());
        }
    }
}
