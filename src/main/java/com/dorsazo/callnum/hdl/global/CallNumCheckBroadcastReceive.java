/*
 * Answers check broadcasts by reading stored call-number values and broadcasting each one back.
 * onReceive matches the intent action and starts asynchronous KeyValueStore reads. Every read
 * completes through the shared readBodyCallback, which hands the result to broadcastCallNum. That
 * method sends a reply broadcast carrying the value.
 */
package com.dorsazo.callnum.hdl.global;

import app.callnumber.CallNumberKeys;

import app.dorsazo.client.KeyValueStore;

import app.message.BinaryRunner;
import app.message.CallFactory;
import app.message.PoolableObject;
import app.message.PooledPair;

import app.util.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ashy.earl.common.app.App;

public class CallNumCheckBroadcastReceive  extends BroadcastReceiver {

    /**
     * One static callback serves every read. The receiver instance travels as userData, and the
     * message pair holds the stored string first and any error second.
     */
    private static final BinaryRunner readBodyCallback = new BinaryRunner(
            CallNumCheckBroadcastReceive.class, "readBody") {
        @Override
        public Object run(Object userData, PoolableObject message) {
            return readBody((CallNumCheckBroadcastReceive) userData, (PooledPair) message);
        }

        public Void readBody(CallNumCheckBroadcastReceive userData, PooledPair message) {
            dispatchReadBody(userData, (String) message.first, (Throwable) message.second);
            return null;
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A body check starts three independent reads, so up to three replies may follow. Each
        // non-null stored value gives one reply, in whatever order the store completes the reads.
        if (CallNumberKeys.functionCheckBodyKey.equals(action)) {
            Logger.debugFormat(CallNumberKeys.nameKey,"%s","[CallNumCheckBroadcastReceive] [onReceive] action:" + action);
            KeyValueStore.getInstance().getString(CallNumberKeys.bodyKey, CallFactory.newBinaryTask(readBodyCallback, this));
            KeyValueStore.getInstance().getString(CallNumberKeys.bodyExceptionKey, CallFactory.newBinaryTask(readBodyCallback, this));
            KeyValueStore.getInstance().getString(CallNumberKeys.requestExceptionKey, CallFactory.newBinaryTask(readBodyCallback, this));

        }

        // A config check reads one value and so yields at most one reply.
        if (CallNumberKeys.functionCheckConfigKey.equals(action)) {
            Logger.debugFormat(CallNumberKeys.nameKey,"%s","[CallNumCheckBroadcastReceive] [onReceive] action:" + action);
            KeyValueStore.getInstance().getString(CallNumberKeys.configKey, CallFactory.newBinaryTask(readBodyCallback, this));
        }
    }

    static void dispatchReadBody(CallNumCheckBroadcastReceive receive, String value, Throwable throwable) {
        receive.broadcastCallNum(value, throwable);
    }

    private void broadcastCallNum(String value, Throwable throwable) {
        // A missing value sends nothing, and the Throwable is not inspected, so a failed read
        // produces no broadcast.
        if (value == null) {
            return;
        }
        Logger.debugFormat(CallNumberKeys.nameKey,"%s","[CallNumCheckBroadcastReceive] [readBody] value:" + value);
        Intent intent = new Intent();
        intent.setAction(CallNumberKeys.functionCheckReplyKey);
        intent.putExtra("callnumbercheck",value);
        App.requireContext().sendBroadcast(intent);
    }
}
