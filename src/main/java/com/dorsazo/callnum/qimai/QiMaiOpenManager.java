/*
 * Polls a remote open API through a main-looper Handler for two data sets, a paged menu and a
 * paged call queue, and hands each result to its own listeners as a one-element JSONArray wrapping
 * a shared JSONObject. startMenu or startCall stores the request body and posts the first message.
 * Each message starts at most one request. Its callback either fetches the next page at once or,
 * after the last page, schedules the next cycle and publishes only data that differs from the
 * cached copy. The singleton also restarts the active loop when NetworkMonitor reports a
 * reconnect.
 */
package com.dorsazo.callnum.qimai;

import app.util.Logger;
import app.util.NetworkMonitor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;

import com.google.gson.Gson;
import com.dorsazo.callnum.core.MenuRecordStore;
import com.dorsazo.callnum.pelvatix.menu.MenuRecord;
import com.dorsazo.callnum.pos2.PosV2CallNum;
import com.dorsazo.callnum.qimai.bean.ApiPageData;
import com.dorsazo.callnum.qimai.bean.ApiPageDataCall;
import com.dorsazo.callnum.qimai.bean.QiMaiBodyData;
import com.dorsazo.callnum.qimai.bean.QueueItem;
import com.dorsazo.callnum.qimai.utils.QMCallListOpenApi;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCoreException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QiMaiOpenManager {

  private final String TAG = "QiMaiOpenManager";
  /**
   * Reused for every menu publish, so listeners receive this same instance; the network listener
   * also writes error_code into it (200 online, 400 offline).
   */
  private  final JSONObject menuOrderObject = new JSONObject();
  private  final JSONObject callOrderObject = new JSONObject();

  private final NetworkMonitor mNetwork = NetworkMonitor.getInstance();
  private QiMaiBodyData mQiMaiBodyData;
  /**
   * Set to MENU or CALL by whichever of startMenu and startCall ran last; the network listener
   * uses it to pick which loop to restart on reconnect.
   */
  private  String data = "";
  private  final String MENU = "menu";
  private  final String CALL = "call";
  private  final String STATUS = "error_code";
  private  final int STATUS_CODE_ERROR = 400;
  private  final int STATUS_CODE_OK = 200;
  private  final String MENU_RECORD_ID = "qi_mai_menu";
  private JSONArray cacheMenuArray;
  private JSONArray cacheCallArray;
  /**
   * Pause between full menu cycles in milliseconds, 5 minutes until startMenu or the open-menu
   * check in the callback changes it; it is never reset between runs.
   */
  private int MENU_API_DELAY = 5 * 60000;
  /**
   * Pause in milliseconds before the next call cycle after a finished cycle, a null result or one
   * of the first two consecutive errors.
   */
  private int CALL_API_DELAY = 10000;
  private  final Gson mGson = new Gson();
  private final String JOLLIBEE_HK_GrantCode = "GRANT_CODE_8";
  /**
   * True for each of the eight grant codes listed; startMenu then uses a 60-second menu delay.
   */
  private boolean apiDelay60Second(QiMaiBodyData bodyData){
    if ("GRANT_CODE_1".equals(bodyData.grantCode)) {
      return true;
    }
    if ("GRANT_CODE_2".equals(bodyData.grantCode)) {
      return true;
    }
    if ("GRANT_CODE_3".equals(bodyData.grantCode)) {
      return true;
    }
    if ("GRANT_CODE_4".equals(bodyData.grantCode)) {
      return true;
    }
    if ("GRANT_CODE_5".equals(bodyData.grantCode)) {
      return true;
    }
    if ("GRANT_CODE_6".equals(bodyData.grantCode)) {
      return true;
    }
    if ("GRANT_CODE_7".equals(bodyData.grantCode)) {
      return true;
    }
    if ("GRANT_CODE_8".equals(bodyData.grantCode)) {
      return true;
    }
    return false;
  }

  /**
   * Holder idiom: the instance is created when get() first touches this class, so the
   * constructor's listener registration happens once per process.
   */
  private static class QiMaiOpenSelf {
    public static QiMaiOpenManager qiMaiOpenManager = new QiMaiOpenManager();
  }

  public static QiMaiOpenManager get(){
    return QiMaiOpenSelf.qiMaiOpenManager;
  }

  private  final int MSG_MENU = 0x113;

  private  final int MSG_CALL = 0x114;

  /**
   * Every poll is driven by messages on the main looper. obj carries the page object returned by
   * the previous request, or null for messages posted with sendEmptyMessage, and is passed on as
   * the page state of the next request.
   */
  private final Handler mHandler = new Handler(Looper.getMainLooper()){

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what){
        case MSG_MENU:
          ApiPageData pageData = (ApiPageData) msg.obj;
          menuApiTask(pageData);
          break;
        case MSG_CALL:
          ApiPageDataCall pageDataCall = (ApiPageDataCall) msg.obj;
          callApiTask(pageDataCall);
          break;
      }
    }
  };
  /**
   * Non-null while a request is in flight; the task methods return early on it, so a message
   * arriving meanwhile starts no second request and schedules nothing.
   */
  private CancelableTask menuApi = null;
  private CancelableTask callApi = null;
  /**
   * Queue numbers already flagged with 1314 while in status 20; pruned each cycle to those still
   * in status 20, so a number that leaves and returns is flagged again.
   */
  private Set<String> processedStatus20Orders = new HashSet<>();
  /**
   * Consecutive call-request failures; any non-error response resets it, as does
   * resetApiErrorCount.
   */
  private int mApiErrorCount = 0;
  private static final long CALL_API_DELAY_LONG = 15 * 60000;
  public void resetApiErrorCount() {
    mApiErrorCount = 0;
    Logger.debug(TAG, "重置API异常计数器");
  }

  /**
   * On reconnect this posts an empty message, so a null page state, for the loop named by data; if
   * a request is already in flight the task method ignores it.
   */
  private final NetworkMonitor.NetworkListener mNetworkListener =
          (boolean isConnected, String netWorkInsName, String insName) -> {
            try {
              if (isConnected){
                menuOrderObject.put(STATUS,STATUS_CODE_OK);
                if (Objects.equals(data, MENU)){
                  mHandler.sendEmptyMessage(MSG_MENU);
                }else {
                  mHandler.sendEmptyMessage(MSG_CALL);
                }
              }else {
                menuOrderObject.put(STATUS,STATUS_CODE_ERROR);
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          };


  public void startMenu(final QiMaiBodyData data, long time){
    this.mQiMaiBodyData = data;
    this.data = MENU;
    // Publishes the stored menu record first, if it has content, so listeners show the last saved
    // menu before the first network result arrives.
    menuStorage.load(menu -> {
      try
      {
        if ((menu != null) && (menu.json.length() != 0))
        {
          menuOrderObject.put("menu", menu.json);
          menuOrderObject.put("error_code", 200);
          JSONArray jsonArray =new JSONArray();
          jsonArray.put(menuOrderObject);
          notifyMenuData(jsonArray);
        }

      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    });


    // With time 0 the delay keeps its current value unless the grant code matches: 60 seconds for
    // the codes in apiDelay60Second, 15 seconds for the else-if codes.
    if (time==0){//默认给5分钟间隔时间
      if (apiDelay60Second(data)){
        MENU_API_DELAY = 60000;
      }else if ("GRANT_CODE_9".equals(data.grantCode)||
              "GRANT_CODE_8".equals(data.grantCode)){
        MENU_API_DELAY = 15000;
      }
    }else {
      // A caller-supplied time is capped at one hour: 90 * 60000 becomes 3,600,000 ms, while
      // 120000 stays 2 minutes; capping keeps large values within int range for the cast.
      MENU_API_DELAY = (int)(time > 60 * 60000 ? 60 * 60000 : time);
    }
    // First poll after 500 ms with no page object; messages already queued by an earlier start are
    // not removed.
    mHandler.sendEmptyMessageDelayed(MSG_MENU,500);
  }


  /**
   * Unlike startMenu, no stored data is published and no delay is configured; the call loop uses
   * the fixed CALL_API_DELAY and the error backoff.
   */
  public void startCall(QiMaiBodyData data){
    this.mQiMaiBodyData = data;
    this.data = CALL;
    mHandler.sendEmptyMessageDelayed(MSG_CALL,500);

  }

  /**
   * Requests one menu page per message. A page with totalPageNo >= currentPageNo chains straight
   * to the next request with the returned object; otherwise the cycle ends, the next one is
   * scheduled, and the collected menuDataList is published and saved if it changed.
   */
  private void menuApiTask(ApiPageData pageData){
    if (menuApi != null) {
      return;
    }

    // Null after stopMenu or stopCall, which is how a loop ends: the pending delayed message still
    // fires but sends nothing and schedules nothing.
    if (mQiMaiBodyData != null){
      menuApi = new QMMenuOpenApi(mQiMaiBodyData, pageData)
              .makeRequest((ApiPageData data, NetCoreException error) -> {

                    // Cleared first so the message posted below can start a new request.
                    menuApi = null;

                    // Overrides any delay set in startMenu, for this and all later cycles,
                    // whenever the menu is reported open.
                    if (PosV2CallNum.get().isMenuOpen()) {
                      MENU_API_DELAY = 60 * 1000;
                    }
                    if (error != null) {
                      if (TextUtils.isEmpty(error.message)) {
                        Logger.error(TAG, error.getMessage());
                        notifyStatus(5101, "[企迈]菜单功能模块正在运行，请求菜单数据接口异常：error: "
                                + "errorCode =  "
                                + error.code + " , errorStr = " + error.getMessage()
                        );
                      }else {
                        Logger.error(TAG, error.message);
                        notifyStatus(5101, "[企迈]菜单功能模块正在运行，请求菜单数据接口异常：error: "
                                + "errorCode =  "
                                + error.code + " , errorStr = " + error.message
                        );
                      }
                      // Menu errors just retry after the full menu delay; there is no error
                      // counter here.
                      mHandler.sendEmptyMessageDelayed(MSG_MENU,MENU_API_DELAY);
                    } else {
                      if (data != null) {
                        // The returned object goes back into the handler as page state, so pages
                        // are fetched back to back with no delay.
                        if (data.totalPageNo >= data.currentPageNo) {
                          mHandler.sendMessage(mHandler.obtainMessage(MSG_MENU, data));
                        } else {
                          // Scheduled before the data is checked, so the loop keeps running even
                          // when the early return below skips publishing.
                          mHandler.sendEmptyMessageDelayed(MSG_MENU,MENU_API_DELAY);
                          String s =mGson.toJson(data.menuDataList);
                          JSONArray array = null;
                          try {
                            array = new JSONArray(s);
                          } catch (JSONException e) {
                            Logger.error(TAG, "menuApiTask -> " + e.getMessage());
                          }
                          if (array != null) {
                            // An empty list or an offline network leaves the cache, the store and
                            // the listeners untouched.
                            if (array.length() == 0 || !mNetwork.isConnected()) {
                              return;
                            }
                            // Compared as JSON text, so the same entries in another order count as
                            // a change; a null cache makes the first non-empty result always
                            // publish.
                            if (!isEqual(cacheMenuArray, array)) {
                              Log.d(TAG, "menuApiTask() " + data.toString());
                              try {
                                cacheMenuArray = new JSONArray(array.toString());
                                menuOrderObject.put("menu", array);
                                menuOrderObject.put("error_code", 200);
                                JSONArray jsonArray =new JSONArray();
                                jsonArray.put(menuOrderObject);

                                // Saved under the record id startMenu loads, which lets the next
                                // start show this menu before any request returns.
                                MenuRecord menu = new MenuRecord("qi_mai_menu", array);
                                menuStorage.save(menu);
                                notifyMenuData(jsonArray);
                                notifyStatus(5102, "[企迈]菜单功能模块正在运行中...,若不显示数据，请联系技术人员检查模板！");
                              } catch (JSONException e) {
                                e.printStackTrace();
                              }
                            }

                          }
                        }

                      }else {
                        mHandler.sendEmptyMessageDelayed(MSG_MENU,MENU_API_DELAY);
                      }

                    }

                  }
              ,App.getApiTask(), ApiRequest.getNO_RETRY());
    }
  }

  /**
   * Also clears the body data shared with the call loop, so the call loop sends nothing on its
   * next message either.
   */
  public void stopMenu(){
    mQiMaiBodyData = null;
    if (menuApi != null) {
      menuApi.cancel();
      menuApi = null;
    }
  }

  public void stopCall(){
    mQiMaiBodyData = null;
    if (callApi != null) {
      callApi.cancel();
      callApi = null;
    }
  }

  /**
   * Same paging as menuApiTask, plus two additions: consecutive failures push the retry to 15
   * minutes, and each queue item gets callOrderStatus set before the list is compared and
   * published.
   */
  private void callApiTask(ApiPageDataCall pageDataCall){

    // 已连续异常3次时记录日志，长间隔在请求回调中安排
    if (mApiErrorCount >= 3) {
      Logger.warn(TAG, "已连续异常3次，将使用长间隔(15分钟)重试");
    }

    if (callApi != null) {
      return;
    }

    if (mQiMaiBodyData != null){
      callApi = new QMCallListOpenApi(mQiMaiBodyData, pageDataCall)
              .makeRequest((ApiPageDataCall data, NetCoreException error) -> {

                    callApi = null;

                    if (error != null) {
                      // Counts consecutive failures: the first and second retry after 10 seconds,
                      // the third and every later one after 15 minutes, until a non-error response
                      // resets the count.
                      mApiErrorCount++;

                      if (TextUtils.isEmpty(error.message)) {
                        Logger.error(TAG, error.getMessage() + " (连续异常次数: " + mApiErrorCount + ")");
                        notifyStatus(5101, "[企迈]CALL功能模块正在运行，请求CALL数据接口异常：error: "
                                + "errorCode =  "
                                + error.code + " , errorStr = " + error.getMessage() + " (连续异常次数: " + mApiErrorCount + ")");
                      } else {
                        Logger.error(TAG, error.message + " (连续异常次数: " + mApiErrorCount + ")");
                        notifyStatus(5101, "[企迈]CALL功能模块正在运行，请求CALL数据接口异常：error: "
                                + "errorCode =  "
                                + error.code + " , errorStr = " + error.message + " (连续异常次数: " + mApiErrorCount + ")");
                      }

                      // 如果异常次数小于3次，使用正常间隔；否则使用长间隔
                      if (mApiErrorCount < 3) {
                        mHandler.sendEmptyMessageDelayed(MSG_CALL, CALL_API_DELAY);
                      } else {
                        Logger.error(TAG, "已连续异常3次，将使用15分钟间隔继续请求");
                        notifyStatus(5101, "[企迈]CALL功能模块连续3次请求异常，已切换为15分钟间隔请求");
                        mHandler.sendEmptyMessageDelayed(MSG_CALL, CALL_API_DELAY_LONG);
                      }
                    } else {

                      // Any non-error response, even a null one, clears the backoff.
                      mApiErrorCount = 0;

                      if (data != null) {
                        if (data.totalPageNo >= data.currentPageNo) {
                          mHandler.sendMessage(mHandler.obtainMessage(MSG_CALL, data));
                        } else {
                          mHandler.sendEmptyMessageDelayed(MSG_CALL, CALL_API_DELAY);

                          // 检测状态20的新订单，跟踪已处理的订单
                          Set<String> currentStatus20Orders = new HashSet<>();
                          // Example: poll 1 has A at status 20, so A gets 1314 and is remembered;
                          // poll 2 still has A at 20, so A gets 0; poll 3 has A at 30, so the
                          // prune removes it; poll 4 has A at 20 again and it gets 1314 once more.
                          for (QueueItem item : data.CallDataList) {
                            if (item.queueNoStatus == 20) {
                              currentStatus20Orders.add(item.queueNo);
                              // 如果是新的状态20订单，设置callOrderStatus=1314
                              if (!processedStatus20Orders.contains(item.queueNo)) {
                                item.callOrderStatus = 1314;
                                processedStatus20Orders.add(item.queueNo);
                                Log.d(TAG, "发现新的状态20订单: " + item.queueNo + "，设置callOrderStatus=1314");
                              } else {
                                // 已经处理过的状态20订单，设置callOrderStatus=0
                                item.callOrderStatus = 0;
                              }
                            } else {
                              // 非状态20订单，设置callOrderStatus=0
                              item.callOrderStatus = 0;
                            }
                          }
                          // 清理已经不在当前列表中的订单记录
                          processedStatus20Orders.retainAll(currentStatus20Orders);

                          // Serialised after the marking, so callOrderStatus is part of the
                          // comparison: an item going from 1314 to 0 on the next poll counts as a
                          // change and is published again.
                          String s = mGson.toJson(data.CallDataList);
                          JSONArray array = null;
                          try {
                            array = new JSONArray(s);
                          } catch (JSONException e) {
                            Logger.error(TAG, "callApiTask -> " + e.getMessage());
                          }

                          if (!isEqual(cacheCallArray, array)) {
                            Log.d(TAG, "callApiTask() " + data.toString());
                            try {
                              cacheCallArray = new JSONArray(array.toString());
                              Log.d(TAG, "callApiTask() " + data.toString());
                              callOrderObject.put("call", array);
                              callOrderObject.put("error_code", 200);
                              JSONArray jsonArray =new JSONArray();
                              jsonArray.put(callOrderObject);
                              notifyCallData(jsonArray);
                              notifyCallStatus(5102, "[企迈]叫号功能模块正在运行中...,若不显示数据，请联系技术人员检查模板！");
                            } catch (JSONException e) {
                              e.printStackTrace();
                            }
                          }

                        }
                      }
                      else {
                        mHandler.sendEmptyMessageDelayed(MSG_CALL, CALL_API_DELAY);
                      }
                    }

                  }
              ,App.getApiTask(),ApiRequest.getNO_RETRY());
    }
  }

  /**
   * True only when both arrays are non-null and their JSON text matches exactly; a null first
   * argument always gives false, which forces publishing when nothing is cached.
   */
  private boolean isEqual(JSONArray array,JSONArray arrays){
    if (array != null) {
      if (arrays == null) {
        return false;
      }
      if (array.toString().contentEquals(arrays.toString())){
        return true;
      }
    }
    return false;
  }


  /**
   * Plain ArrayLists: the same listener can be added twice and then gets each event twice, and
   * remove drops one occurrence.
   */
  private final List<QiMaiMenuListener> listenerList = new ArrayList<>();
  private final List<QiMaiCallListener> callListenerList = new ArrayList<>();
  /**
   * Holds the menu under MENU_RECORD_ID; startMenu reads it back and menuApiTask overwrites it
   * after each changed result.
   */
  private  final MenuRecordStore menuStorage = new MenuRecordStore(MENU_RECORD_ID);
  public interface QiMaiMenuListener{
    void showMenuData(JSONArray array);
    void onStatusMessage(int errorCode,String errorMessage);
  }

  public void addMenuListener(QiMaiMenuListener listener){
    if(listener == null) return;
    listenerList.add(listener);
  }

  public interface QiMaiCallListener{
    void showCallData(JSONArray array);
    void onStatusMessage(int errorCode,String errorMessage);
  }

  public void addCallListener(QiMaiCallListener listener){
    if(listener == null) return;
    callListenerList.add(listener);
  }


  public void removeMenuListener(QiMaiMenuListener listener){
    if(listener == null) return;
    listenerList.remove(listener);
  }

  public void removeCallListener(QiMaiCallListener listener){
    if(listener == null) return;
    callListenerList.remove(listener);
  }

  private void notifyMenuData(JSONArray menuData){
    for (QiMaiMenuListener listener : listenerList) {
      listener.showMenuData(menuData);
    }
  }

  /**
   * Reaches only the menu listener list; callApiTask also reports its errors through this method,
   * while notifyCallStatus carries its success message.
   */
  private void notifyStatus(int errorCode,String errorMessage){
    for (QiMaiMenuListener listener : listenerList) {
      listener.onStatusMessage(errorCode, errorMessage);
    }
  }


  private void notifyCallData(JSONArray callData){
    for (QiMaiCallListener listener : callListenerList) {
      listener.showCallData(callData);
    }
  }

  private void notifyCallStatus(int errorCode,String errorMessage){
    for (QiMaiCallListener listener : callListenerList) {
      listener.onStatusMessage(errorCode, errorMessage);
    }
  }

  /**
   * Registers the network listener for the singleton's lifetime; nothing here removes it.
   */
  private QiMaiOpenManager(){
    mNetwork.addListener(mNetworkListener);
  }
}
