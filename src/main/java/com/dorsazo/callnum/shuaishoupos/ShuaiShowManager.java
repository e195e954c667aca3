/*
 * Polls the menu API for one config and pushes changed menus and status messages to registered
 * listeners. onStart sends the stored record at once, then posts MSG_MENU so menuApiTask runs on
 * the main looper after 500 ms. Each finished request schedules the next poll five minutes later,
 * and a network reconnect triggers an extra poll. menuOrderObject is shared by the stored-record
 * path, the poll callback and the network listener. Both send paths wrap it as the only element of
 * a new array.
 */
package com.dorsazo.callnum.shuaishoupos;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.util.Logger;
import app.util.NetworkMonitor;
import app.util3.JsonCompare;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;

import com.dorsazo.callnum.core.MenuRecordStore;
import com.dorsazo.callnum.pelvatix.menu.MenuRecord;
import com.dorsazo.callnum.shuaishoupos.bean.ShuaiShouConfig;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCoreException;

import apirequest.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShuaiShowManager {

    private final String TAG = ShuaiShowManager.class.getSimpleName();
    private ShuaiShouConfig mConfig;
    private JSONArray cacheMenuArray;
    private final JSONObject menuOrderObject  = new JSONObject();
    private final NetworkMonitor mNetwork = NetworkMonitor.getInstance();

    private final String MENU = "menu";
    private final String STATUS = "error_code";
    private final int STATUS_CODE_ERROR = 400;
    private final int STATUS_CODE_OK = 200;
    private final String MENU_RECORD_ID = "Shuai_shou_menu";
    /**
     * 300000 ms, five minutes from the end of one request to the start of the next.
     */
    private final int MENU_API_DELAY = 300000;
    private final int MSG_MENU = 0x113;

    private final Handler mHandler = new Handler(Looper.getMainLooper()){
       @Override
       public void handleMessage(Message msg) {
           super.handleMessage(msg);
           if (msg.what == MSG_MENU){
               menuApiTask();
           }
       }
   };

   /**
    * Non-null while a request is outstanding; it blocks concurrent requests and lets onStop cancel
    * the current one.
    */
   private CancelableTask menuApi = null;

    public static ShuaiShowManager get(){
        return ShuaiShowInstance.instance;
    }

    private void menuApiTask(){
        // While a request is in flight, extra triggers such as a reconnect do nothing.
        if (menuApi != null) {
            return;
        }
        if (mConfig == null || ShuaiShouConfig.EMPTY.equals(mConfig)){
            return;
        }
        // Requests run without retries; the next scheduled poll is the only retry.
        menuApi = new ShuaiShouMenuApi(mConfig).makeRequest( (ResultCallback<JSONArray, NetCoreException>) (menu,error) -> {
                    menuApi = null;
                    // 5 min
                    mHandler.sendEmptyMessageDelayed(MSG_MENU, MENU_API_DELAY);
                    if (error != null){
                        error.printStackTrace();
                        notifyStatus(8101,"甩手掌柜[菜单]功能模块正在运行，请求菜单数据接口异常：" + "error = " + error.getMessage());
                        return;
                    }
                    if (menu == null || menu.length() == 0){
                        return;
                    }
                    // A result that arrives while offline is dropped and leaves the cache
                    // unchanged.
                    if (!mNetwork.isConnected()){
                        return;
                    }
                    // Unchanged menus are neither re-sent nor re-saved; cacheMenuArray survives
                    // onStop.
                    if (JsonCompare.equalsArray(cacheMenuArray,menu)){
                        return;
                    }
                    try {
                        // Re-parsing from text keeps the cache separate from the array handed to
                        // listeners and the store.
                        cacheMenuArray = new JSONArray(menu.toString());
                        menuOrderObject.put(MENU,menu);
                        menuOrderObject.put(STATUS,STATUS_CODE_OK);
                        JSONArray array = new JSONArray();
                        array.put(menuOrderObject);
                        MenuRecord record = new MenuRecord(MENU_RECORD_ID,menu);
                        menuStorage.save(record);
                        notifyMenuData(array);
                        notifyStatus(8102,"甩手掌柜[菜单]功能模块的售罄功能正在运行中...,若不显示数据，请联系技术人员检查模板！");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, App.getApiTask(), ApiRequest.getNO_RETRY());
 }


    private void notifyMenuData(JSONArray menu){
        for (ShuaiShouMenuListener listener: listenerList){
            listener.showMenuData(menu);
        }
    }
    private void notifyStatus(int state , String status){
        for (ShuaiShouMenuListener listener: listenerList){
            listener.onStatusMessage(state,status);
        }
    }

    /**
     * Field initializers run before this body whatever their position in the file, so
     * mNetworkListener is already set here.
     */
    private ShuaiShowManager() {
        mNetwork.addListener(mNetworkListener);
    }

    /**
     * On connect the status becomes 200 and a poll is queued at once; on disconnect only the
     * status changes to 400, which listeners see with the next menu sent.
     */
    private final NetworkMonitor.NetworkListener mNetworkListener = (based, type, extra) -> {
        try {
            if (based) {
                menuOrderObject.put(STATUS, STATUS_CODE_OK);
                mHandler.sendEmptyMessage(MSG_MENU);
            }else {
                menuOrderObject.put(STATUS, STATUS_CODE_ERROR);
            }
        }catch (JSONException exception){
            exception.printStackTrace();
        }
    };

    private final List<ShuaiShouMenuListener> listenerList = new ArrayList<>();

    public interface ShuaiShouMenuListener {
        void showMenuData(JSONArray menu);
        void onStatusMessage(int state,String status);
    }

    private final MenuRecordStore menuStorage = new MenuRecordStore(MENU_RECORD_ID);

    /**
     * The list allows duplicates, so a listener added twice is called twice per event.
     */
    public void addMenuListener(ShuaiShouMenuListener listener){
        if (listener == null) return;
        listenerList.add(listener);
    }

    public void removeMenuListener(ShuaiShouMenuListener listener){
        if (listener == null)return;
        listenerList.remove(listener);
    }

    public void onStart(ShuaiShouConfig config){
        // A null or EMPTY config leaves the previous config and schedule untouched.
        if (config == null || ShuaiShouConfig.EMPTY.equals(config)){
            return;
        }
        mConfig = config;
        Logger.debug(TAG,"onStart() " + mConfig );
        // Listeners get the last saved menu, with status 200, without waiting for a request; an
        // empty or missing record sends nothing.
        menuStorage.load(record -> {
            try {
                if (record != null && record.json.length() != 0){
                    menuOrderObject.put(MENU,record.json);
                    menuOrderObject.put(STATUS,STATUS_CODE_OK);
                    JSONArray array = new JSONArray();
                    array.put(menuOrderObject);
                    notifyMenuData(array);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        notifyStatus(8100,"甩手掌柜[菜单]功能启动完成，正在请求菜单价格数据");
        // 首次请求稍后触发
        mHandler.sendEmptyMessageDelayed(MSG_MENU,500);
    }

    /**
     * Cancels the in-flight request and any pending polls and clears the config. The listeners are kept.
     */
    public void onStop(){
        mConfig = null;
        if (menuApi != null){
            menuApi.cancel();
            menuApi = null;
        }
        mHandler.removeMessages(MSG_MENU);
    }

    private static class ShuaiShowInstance {
        public static ShuaiShowManager instance = new ShuaiShowManager();
    }
}
