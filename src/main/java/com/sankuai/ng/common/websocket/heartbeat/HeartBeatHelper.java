/*
 * Runs a client heartbeat on a single-thread scheduler. startHeartBeat sends a ping at once and
 * then every interval seconds. Each ping arms a timeout and hands its JSON to the listener for
 * sending, and handleMessage cancels that timeout when a reply with the same msgId arrives. With
 * the defaults of a 10 s interval and a 5 s timeout, a ping at t=0 reports a timeout at t=5 unless
 * it is answered. stopHeartBeat cancels both tasks and shuts the scheduler down, and a later start
 * builds a new one.
 */
package com.sankuai.ng.common.websocket.heartbeat;

import com.sankuai.ng.common.log.LogHelper;
import com.sankuai.ng.common.websocket.IMessageHandler;
import com.sankuai.ng.common.websocket.Message;
import com.sankuai.ng.commonutils.StringUtils;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HeartBeatHelper implements IMessageHandler {

    private static final String TAG = "HeartBeatHelper";

    private IHeartBeatProvider mHeartBeatProvider;
    private HeartBeatListener mHeartBeatListener;
    private ScheduledExecutorService heartbeatScheduler;
    /**
     * Pending timeout task for the latest ping; it is replaced on every send.
     */
    private Future mPingTimeoutFeature;
    private Future mPingIntervalFuture;
    /**
     * Ping whose msgId a reply must match; null before the first send and after stop.
     */
    private HeartBeatMessage lastHeartBeatMessage;

    public HeartBeatHelper(HeartBeatListener messageCenter, IHeartBeatProvider heartBeatProvider){
        mHeartBeatListener = messageCenter;
        mHeartBeatProvider = heartBeatProvider;
    }

    private ScheduledExecutorService getHeartbeatScheduler() {
        // A new executor is created after stopHeartBeat's shutdown, so start can follow stop.
        if (heartbeatScheduler == null || heartbeatScheduler.isShutdown()) {
            heartbeatScheduler = Executors.newSingleThreadScheduledExecutor();
        }
        return heartbeatScheduler;
    }

    private HeartBeatMessage getPingMessage() {
        return new HeartBeatMessage(mHeartBeatProvider.getDeviceId(), mHeartBeatProvider.getDeviceType(),
                mHeartBeatProvider.getPoiId(), UUID.randomUUID().toString());
    }

    private void onSendHeartBeat() {
        // The previous ping's timeout is cancelled first, so if the timeout is not shorter than
        // the interval, an unanswered ping is never reported.
        if (mPingTimeoutFeature != null) {
            mPingTimeoutFeature.cancel(true);
        }
        // Stored before sending so that a fast reply can already be matched.
        lastHeartBeatMessage = getPingMessage();
        mPingTimeoutFeature = getHeartbeatScheduler().schedule(new Runnable() {
            @Override
            public void run() {
                LogHelper.i(TAG, "receive heartbeat timeout, lastMsg ", lastHeartBeatMessage );
                mHeartBeatListener.onHeartBeatTimeout();
            }
        }, mHeartBeatProvider.getHeartBeatTimeout(), TimeUnit.SECONDS);
        mHeartBeatListener.onSendHeartBeatMessage(lastHeartBeatMessage.toJSONObject().toString());
    }

    @Override
    public void handleMessage(Message message) {
        // Set before any early return, so every heartbeat reply has autoAck off.
        message.setAutoAck(false);

        // No ping is outstanding, because heartbeat never started or was stopped, so the reply
        // counts as success without matching.
        if (lastHeartBeatMessage == null) {
            if (mHeartBeatListener != null) {
                mHeartBeatListener.onHeartBeatSuccess();
            }
            return;
        }

        // Stale replies to earlier pings are ignored and leave the current timeout armed.
        if (!StringUtils.equals(message.msgId, lastHeartBeatMessage.msgId)) {
            LogHelper.i(TAG, "receive heartbeat msg but not equal, lastMsg ", lastHeartBeatMessage, " new msg ", message);
            return;
        }

        if (mPingTimeoutFeature != null) {
            mPingTimeoutFeature.cancel(true);
        }

        if (mHeartBeatListener != null) {
            mHeartBeatListener.onHeartBeatSuccess();
        }
    }

    public void startHeartBeat() {
        if (mHeartBeatProvider == null) {
            return;
        }
        if (mPingIntervalFuture != null) {
            mPingIntervalFuture.cancel(true);
        }
        if (!mHeartBeatProvider.isHeartBeatStart()) {
            return;
        }
        mPingIntervalFuture = getHeartbeatScheduler().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                onSendHeartBeat();
            }
        }, 0, mHeartBeatProvider.getHeartBeatInterval(), TimeUnit.SECONDS);
    }

    public void stopHeartBeat() {
        lastHeartBeatMessage = null;
        if (mPingIntervalFuture != null) {
            mPingIntervalFuture.cancel(true);
        }
        if (mPingTimeoutFeature != null) {
            mPingTimeoutFeature.cancel(true);
        }
        if (heartbeatScheduler != null) {
            heartbeatScheduler.shutdown();
        }
    }
}
