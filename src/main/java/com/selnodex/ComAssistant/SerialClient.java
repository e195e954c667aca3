/*
 * Wraps a native reader library loaded as native-lib. The native methods do the device work. Each
 * *Asyn method runs one of them on a new thread and posts its int result to the main thread.
 * Incoming events go through the public on* methods, which pass them to every registered
 * OnDataReceivedListener. onReceiveTag first moves to the main thread and also notifies the single
 * Listener. openDevice and closeDevice call setup and release directly on the caller's thread.
 */
package com.selnodex.ComAssistant;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.selnodex.bean.TagModel;

import java.util.ArrayList;
import java.util.List;

public class SerialClient {

    //获取版本的key
    public static final int KEY_APPLICATION_VERSION = 3;

    //天线功率
    public static final int KEY_ANTENNA_TX_POWER = 49;

    public static interface GetValueCallBack{
        void onResult(int value);
    }
    /**
     * errCode is the raw int returned by the native call.
     */
    public static interface ActionCallback{
        void callback(int errCode);
    }

    public static interface Listener{
        void onReceiveTag(TagModel tag);
    }
    public static interface OnDataReceivedListener{
        void onDeviceStatusReceived(byte[] status);
        void onPowerReceived(long power);

        void onReceiveTags(List<TagModel> tags);
        //开始数据
        void onInventoryBegin(boolean isSuccess);
        //停止数据
        void onInventoryStop(boolean isSuccess);

    }






    private String mPort;
    /**
     * Delivers every *Asyn result and each received tag on the main thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    private Listener listener;
    /**
     * A plain ArrayList: registering or unregistering from inside a callback while the listeners
     * are being notified throws ConcurrentModificationException.
     */
    private List<OnDataReceivedListener> mListeners = new ArrayList<>();

    public List<OnDataReceivedListener> getmListeners() {
        return mListeners;
    }


    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Calls setup on the caller's thread with the port from the constructor, which is null after
     * the no-arg constructor; the return code is discarded.
     */
    public void openDevice(){
        setup(mPort);
    }

    public native int setup(String port);
    public native int release();
    public native int getValue(int key);
    public native int setAntennaPower(int power);
    public native int startInventory();
    public native int stopInventory();

    @Deprecated
    public void closeDevice(){
        release();
    }

    @Deprecated
    public void stopSendData(){

    }

    @Deprecated
    public void setDevicePower(int dbm){
        // The dbm value is multiplied by 100 before the native call, so 30 becomes 3000.
        setAnternnaPowerAsyn(dbm * 100);
    }

    /**
     * The result reaches the listeners through onPowerReceived and is not returned.
     */
    public void getDevicePower(){
        getValueAsyn(KEY_ANTENNA_TX_POWER);
    }


    /**
     * The baud rate argument is not stored.
     */
    public SerialClient(String port, int iBaudrate){
        mPort = port;
    }

    public SerialClient(String port){
        mPort = port;
    }

    public SerialClient(){

    }

    public void registerListener(OnDataReceivedListener listener){
        mListeners.add(listener);
    }
    public void unregisterListener(OnDataReceivedListener listener){
        mListeners.remove(listener);
    }

    /**
     * Runs on whatever thread calls it, and invokes the listeners there in registration order.
     */
    public void onDeviceStatusReceived(byte[] bytes) {
        for(OnDataReceivedListener l : mListeners){
            l.onDeviceStatusReceived(bytes);
        }
    }

    public void onPowerReceived(long power) {
        for(OnDataReceivedListener l : mListeners){
            l.onPowerReceived(power);
        }
    }


    public void onReceiveTags(List<TagModel> tags) {
        for(OnDataReceivedListener l : mListeners){
            l.onReceiveTags(tags);
        }
    }

    public void onInventoryBegin(boolean isSuccess){
        for(OnDataReceivedListener l : mListeners){
            l.onInventoryBegin(isSuccess);
        }
    }
    public void onInventoryStop(boolean isSuccess){
        for(OnDataReceivedListener l : mListeners){
            l.onInventoryStop(isSuccess);
        }
    }

    static {
        // Runs when the class is first loaded, before any native method can be called. A missing
        // library makes class loading fail with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }


    /**
     * A null or empty epc is ignored. Otherwise one TagModel is built on the main thread and given
     * to the single Listener. It is then wrapped in a one-element list for each
     * OnDataReceivedListener.
     */
    public void onReceiveTag(final String epc, final int pc, final int rssi){
        if(TextUtils.isEmpty(epc)) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TagModel tag = new TagModel(epc , pc, rssi);
                if(listener != null) listener.onReceiveTag(tag);


                List<TagModel> tags = new ArrayList<>();
                tags.add(tag);
                onReceiveTags(tags);


            }
        });
    }


    /**
     * Each *Asyn call starts its own thread, so two calls made one after the other are not ordered
     * against each other; the callback may be null.
     */
    public void releaseAsyn(final ActionCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result =  release();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) callback.callback(result );
                    }
                });
            }
        }).start();
    }


    public void setupAsyn(final String port, final ActionCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result =  setup(port);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) callback.callback(result );
                    }
                });
            }
        }).start();
    }




    public void getValueAsyn(int key){
        getValueAsyn(key, null);
    }


    /**
     * The native read runs off the main thread. The callback runs on the main thread, and so does
     * the power notification for KEY_ANTENNA_TX_POWER.
     */
    public void getValueAsyn(int key, final GetValueCallBack callBack){
        final int mKey = key;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result =  getValue(mKey);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callBack != null) callBack.onResult(result);

                        // Integer division undoes the ×100 from setDevicePower: 3050 becomes 30.
                        if(mKey == KEY_ANTENNA_TX_POWER){
                            onPowerReceived(result / 100);
                        }


                    }
                });
            }
        }).start();
    }



    public void setAnternnaPowerAsyn(int power){
        setAnternnaPowerAsyn(power,null);
    }



    /**
     * power goes to the native call unscaled; setDevicePower is the method that multiplies by 100.
     */
    public void setAnternnaPowerAsyn(final int power, final ActionCallback callBack){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result =  setAntennaPower(power);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callBack != null) callBack.callback(result);
                    }
                });
            }
        }).start();
    }


    /**
     * Only the start result goes to callback; onInventoryBegin is not called here.
     */
    public void startInventoryAsyn(final ActionCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result =  startInventory();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) callback.callback(result);
                    }
                });
            }
        }).start();
    }

    public void stopInventoryAsyn(final ActionCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result =  stopInventory();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) callback.callback(result);
                    }
                });
            }
        }).start();
    }

}
