/*
 * Keeps a call-number display supplied with queue data for one screen. The data comes from two
 * sources: a remote request made with the screen id, and IM control messages that either trigger
 * that request or push a single item to show as the current call. Requests, queue changes and
 * merges all pass through one Handler on the main looper: MSG_RESET runs requestDsCall, the
 * response comes back as MSG_NOTIFY_DATA, and handleCallData puts the oldest pushed item in front
 * before notifyDsCallData hands the result to the CallListener. After a pushed item is shown, a
 * delayed task requests again 9 or 15 seconds later, so pushed items appear one at a time. The
 * helper is a lazily built singleton, and a listener set before start also receives the opening
 * status text.
 */
package com.dorsazo.callnum.thirdpartypos;

import app.message.CallFactory;
import app.message.ObjectRunner;
import app.message.PoolableObject;
import app.message.PooledEmptyArgs;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;

import app.im.ImClient;
import app.im.ImMessageListener;
import app.screen.ScreenClient2;
import app.util.Logger;

import com.google.gson.Gson;
import com.dorsazo.callnum.thirdpartypos.data.STCallData;
import com.dorsazo.callnum.thirdpartypos.data.STCallData.QueuesDatasDTO;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.net.NetCoreException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 三方POS叫号数据接入及 im 消息处理类
 */
public class STCallHelper {

    /**
     * Log tag used by every Logger and Log call in this class.
     */
    private final String tag = "STCallHelper";
    /**
     * State value with two roles. enqueue stamps it on every pushed item, and handleCallData drops
     * response items that carry it. After a merge, the pushed head is therefore the only item in
     * this state, if there is a head at all.
     */
    private final String callState = "call";

    /**
     * Receiver of status text and call data, replaced through setListener. Every use is
     * null-checked, so with no listener set, requests and merges still run and their results are
     * dropped.
     */
    private CallListener listener;

    /**
     * One Gson instance, reused to parse pushed items and responses and to serialize the merged
     * result back to JSON.
     */
    private final Gson gson = new Gson();
    /**
     * Shared IM client. imListener is added to it in start and removed in stop.
     */
    private final ImClient imClient = ImClient.getInstance();
    /**
     * Reacts to IM control payloads. Only the two cmd values tested below lead to any action;
     * other commands, and payloads that yield no control message, are ignored.
     */
    private final ImMessageListener imListener = new ImMessageListener() {
        // Connection state changes need no handling in this helper.
        @Override
        public void onStateChanged(int newState) {
        }

        @Override
        public void onNewMsg(String arg0, String payload) {
            // A null result means there is no control message to act on, so handling ends right
            // away.
            JSONObject controlMsg = ImClient.parseControlMessage(payload);
            if (controlMsg == null) {
                return;
            }
            // cmd selects the branch below; optString returns an empty string when the key is
            // missing, and that matches neither command.
            String cmd = controlMsg.optString("cmd");
            // The null fallback leaves callData null when the key is absent; TextUtils.isEmpty
            // treats null like an empty string, so that case takes the reset branch.
            String callData = controlMsg.optString("call_data", null);
            // Sync command. It either pushes one item to show as the current call or, without a
            // usable item, just asks for a fresh request.
            if (TextUtils.equals(cmd, "pt_dscall_datas_sync")) {
                if (listener != null) {
                    // The status goes out before the payload is checked, so it is reported even
                    // when call_data turns out to be unusable.
                    listener.onStatusMessage("数拓OpenApi叫号已经收到[请求叫号接口]的命令,正在请求接口");
                }
                // A call_data of five characters or fewer is treated as absent. For example, "{}"
                // is 2 characters and goes to the reset branch instead of being parsed.
                if (!TextUtils.isEmpty(callData) && callData.length() > 5) {
                    try {
                        // Parses call_data as a single queue item. A parse failure is caught
                        // below, so nothing is queued and no request follows for this message.
                        QueuesDatasDTO queuesDatasDTO = gson.fromJson(callData, QueuesDatasDTO.class);
                        // The item goes to the handler instead of being queued here, so it reaches
                        // pendingQueue on the main looper, in order with the request and merge
                        // steps.
                        Message message = handler.obtainMessage(MSG_UPDATE_QUEUE);
                        message.obj = queuesDatasDTO;
                        // MSG_UPDATE_QUEUE is sent before the delayed check, so the item is
                        // already in pendingQueue when MSG_DELAY_CALL runs 2 seconds later.
                        handler.sendMessage(message);
                        // 2秒内还没走到 notifyDsCallData() 方法，则认为当前消息无效，需要重发查询接口
                        handler.sendEmptyMessageDelayed(MSG_DELAY_CALL, 2000);
                    } catch (Exception e) {
                        // Malformed call_data is only logged; this message leaves the queue and
                        // any pending request untouched.
                        Logger.errorThrowable(tag, e, "ImListener ~ Gson parse error ~ ");
                    }
                } else {
                    // Without an item to push, an immediate request still refreshes the display
                    // with the latest server data.
                    handler.sendEmptyMessage(MSG_RESET);
                }
            } else if (TextUtils.equals(cmd, "pt_dscall_datas_sync_im_test")) {
                // im 同步数据测试
                String testCallOrder = controlMsg.optString("call_order");
                // Test command. A built-in sample goes straight to the listener, bypassing the
                // handler, pendingQueue and the remote request.
                try {
                    // Fixed sample in the shape of one response element: a dscall object holding
                    // queues_datas entries and waitingTimeInfo, plus last_version.
                    String imTestJson = "{\n" +
                            "    \"dscall\": {\n" +
                            "        \"queues_datas\": [\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "                    \"memberName\": \"张三\",\n" +
                            "                    \"memberType\": \"至尊点门人\",\n" +
                            "                    \"memberPhone\": \"10000000000\",\n" +
                            "                    \"menmemberIcon\": \"\",\n" +
                            "                    \"memberShowDesc\": \"\",\n" +
                            "                    \"memberBirthday\": \"\"\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733797070000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"call\",\n" +
                            "                \"traceId\": \"2024121059184699\",\n" +
                            "                \"values\": [\n" +
                            "                    \"8844\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"1314\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733797078000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121053142027\",\n" +
                            "                \"values\": [\n" +
                            "                    \"523\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733797235000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121057263617\",\n" +
                            "                \"values\": [\n" +
                            "                    \"524\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733797214000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121059184699\",\n" +
                            "                \"values\": [\n" +
                            "                    \"522\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733797214000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121056701309\",\n" +
                            "                \"values\": [\n" +
                            "                    \"521\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733797182000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121052139102\",\n" +
                            "                \"values\": [\n" +
                            "                    \"520\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733797182000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121054057324\",\n" +
                            "                \"values\": [\n" +
                            "                    \"519\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733797182000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121051017094\",\n" +
                            "                \"values\": [\n" +
                            "                    \"518\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733797166000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121053559002\",\n" +
                            "                \"values\": [\n" +
                            "                    \"517\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733796574000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121057108286\",\n" +
                            "                \"values\": [\n" +
                            "                    \"516\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733796574000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121053756827\",\n" +
                            "                \"values\": [\n" +
                            "                    \"515\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733797165000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121059047580\",\n" +
                            "                \"values\": [\n" +
                            "                    \"514\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733796499000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121052281662\",\n" +
                            "                \"values\": [\n" +
                            "                    \"513\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733796499000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121057386150\",\n" +
                            "                \"values\": [\n" +
                            "                    \"512\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733796499000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121052298553\",\n" +
                            "                \"values\": [\n" +
                            "                    \"511\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733796463000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121054014841\",\n" +
                            "                \"values\": [\n" +
                            "                    \"510\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733796463000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121054774511\",\n" +
                            "                \"values\": [\n" +
                            "                    \"509\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733796463000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121051513609\",\n" +
                            "                \"values\": [\n" +
                            "                    \"508\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733796386000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121054145749\",\n" +
                            "                \"values\": [\n" +
                            "                    \"507\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733796385000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121057398557\",\n" +
                            "                \"values\": [\n" +
                            "                    \"506\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733796385000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121052438182\",\n" +
                            "                \"values\": [\n" +
                            "                    \"505\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733796351000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121058710006\",\n" +
                            "                \"values\": [\n" +
                            "                    \"504\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733796350000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121059974078\",\n" +
                            "                \"values\": [\n" +
                            "                    \"503\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733796350000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"ready\",\n" +
                            "                \"traceId\": \"2024121053202325\",\n" +
                            "                \"values\": [\n" +
                            "                    \"502\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"memberInfo\": {\n" +
                            "\n" +
                            "                },\n" +
                            "                \"modifyTime\": \"1733797070000\",\n" +
                            "                \"orderSubType\": \"1\",\n" +
                            "                \"state\": \"call\",\n" +
                            "                \"traceId\": \"2024121059184699\",\n" +
                            "                \"values\": [\n" +
                            "                    \"522\"\n" +
                            "                ],\n" +
                            "                \"visitorStatus\": \"0\"\n" +
                            "            }\n" +
                            "        ],\n" +
                            "        \"waitingTimeInfo\": {\n" +
                            "            \"foodNum\": 0,\n" +
                            "            \"foodUnit\": \"杯\",\n" +
                            "            \"orderNum\": 0,\n" +
                            "            \"waitTime\": 0\n" +
                            "        }\n" +
                            "    },\n" +
                            "    \"last_version\": 1733734585\n" +
                            "}";
                    // When call_order is given, every occurrence of the text 8844 in the sample is
                    // replaced. It sits in the values list of the first entry, so the sender picks
                    // the value shown there.
                    if (!TextUtils.isEmpty(testCallOrder)) {
                        // String.replace returns a new string, so it is assigned back to
                        // imTestJson.
                        imTestJson = imTestJson.replace("8844", testCallOrder);
                    }
                    // Parsed with org.json only, not through handleCallData. The filtering and the
                    // visitorStatus reset are skipped, so both entries in state call reach the
                    // listener unchanged.
                    JSONObject obj = new JSONObject(imTestJson);
                    // The one-element array matches the shape notifyDsCallData delivers, so the
                    // listener handles test data and real data the same way.
                    JSONArray arr = new JSONArray();
                    arr.put(obj);
                    if (listener != null) {
                        // This call is made directly from the IM callback, not posted through the
                        // handler.
                        listener.onDataReady(arr);
                    }
                } catch (Exception e) {
                    // A failure to parse the sample is only logged; the listener receives nothing.
                    Logger.errorThrowable(tag, e, "ImListener ~ Gson parse error ~ ");
                }
            }
        }
    };
    /**
     * FIFO of items pushed over IM, each already stamped with callState. handleCallData takes one
     * item per processed response, oldest first. All access goes through the synchronized enqueue
     * and pollQueue.
     */
    private final Queue pendingQueue = new LinkedList();

    // 请求叫号接口
    private final int MSG_RESET = 32;
    // 处理im叫号数据，加入待叫号队列
    private final int MSG_UPDATE_QUEUE = 33;
    // 处理主动请求的叫号数据通知下层回调事件
    private final int MSG_NOTIFY_DATA = 34;

    // 2秒延时通知
    private final int MSG_DELAY_CALL = 35;

    /**
     * Main-looper handler that runs the request, queue, merge and 2-second-check steps one at a
     * time, in the order they are posted. Because App.requireContext() runs in this field
     * initializer, the first getInstance call depends on the app context at that moment.
     */
    private final Handler handler = new Handler(App.requireContext().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // MSG_RESET starts a new remote request, first cancelling any request still in flight.
            if (msg.what == MSG_RESET) {
                requestDsCall();
            } else if (msg.what == MSG_UPDATE_QUEUE) {
                // imListener sets obj to a QueuesDatasDTO for this message; the cast depends on
                // that pairing.
                QueuesDatasDTO queuesDatasDTO = (QueuesDatasDTO) msg.obj;
                // Queued items wait until the next processed response; this step does not request
                // anything itself.
                enqueue(queuesDatasDTO);
            } else if (msg.what == MSG_NOTIFY_DATA) {
                // obj is the STCallData that onDsCallResponse parsed from the first array element.
                STCallData stCallData = (STCallData) msg.obj;
                // Logs every response that reaches the merge, before any filtering.
                Log.d(tag, "handleMessage stCallData = " + stCallData);
                // Runs the merge on the main looper, where pollQueue and the delayed-task field
                // are also used.
                handleCallData(stCallData);
            } else if (msg.what == MSG_DELAY_CALL) {
                // Fires 2 seconds after a pushed item. If a delayed re-request is still pending,
                // no request is made here; the item waits, and that task's own request picks it
                // up.
                sendResetIfIdle();
            }
        }
    };

    /**
     * Static runner that CallFactory.newObjectTask binds to this helper in notifyDsCallData. When
     * the resulting task runs, delayCall clears the pending task and starts a new request.
     */
    private static final ObjectRunner delayCallAction = new ObjectRunner(STCallHelper.class, "delayCall") {
        // that is the helper bound to the task; args carries nothing this step uses.
        public Void delayCall(STCallHelper that, PooledEmptyArgs args) {
            // Runs after the 9- or 15-second wait. Clearing delayCallTask here lets the 2-second
            // check request again for later pushed items.
            that.cancelDelayCallAndReset();
            return null;
        }

        // Both run overloads cast and forward to delayCall, so the same step runs whichever
        // argument type the task is invoked with.
        @Override
        public Object run(Object instance, PoolableObject args) {
            return delayCall((STCallHelper) instance, (PooledEmptyArgs) args);
        }

        @Override
        public Object run(Object instance, PooledEmptyArgs args) {
            return delayCall((STCallHelper) instance, args);
        }
    };

    /**
     * Delayed re-request scheduled after a pushed head was shown. A non-null value means a head is
     * still in its 9- or 15-second window, so sendResetIfIdle holds off. It is replaced in
     * notifyDsCallData and cleared in cancelDelayCallAndReset.
     */
    private CancelableTask delayCallTask = null;

    /**
     * Handle of the remote request awaiting its response. requestDsCall cancels the previous
     * handle before starting a new request, and stop cancels it too.
     */
    private CancelableTask dsCallTask = null;

    /**
     * Private, so the only instance is the one InstanceHolder creates for getInstance.
     */
    private STCallHelper() {
    }

    /**
     * Synchronized on the helper, as pollQueue is, so adding and removing items never interleave.
     */
    private synchronized void enqueue(QueuesDatasDTO dto) {
        // The stamp makes the pushed item show as the current call. Because handleCallData adds
        // the head after it filters out this state, the stamp does not remove the item.
        dto.state = callState;
        // LinkedList.offer appends at the tail, so items are shown in the order they were pushed.
        pendingQueue.offer(dto);
    }

    /**
     * Invoked through delayCallAction when the delayed wait ends. It drops the task reference,
     * then requests at once so the next queued item, if any, is taken.
     */
    private void cancelDelayCallAndReset() {
        if (delayCallTask != null) {
            delayCallTask.cancel();
            delayCallTask = null;
        }
        // Sent through the handler, not by calling requestDsCall directly, so the request runs on
        // the main looper.
        handler.sendEmptyMessage(MSG_RESET);
    }

    /**
     * Requests only if no pushed head is in its delay window. Example: a head is shown at 0 s with
     * a 9-second delay and an item is pushed at 3 s. The check at 5 s finds a pending task and
     * does nothing; the item is shown after the task fires at 9 s.
     */
    private void sendResetIfIdle() {
        if (delayCallTask == null) {
            handler.sendEmptyMessage(MSG_RESET);
        }
    }

    /**
     * Issues the remote call for the current screen; the result arrives in onDsCallResponse.
     */
    private void requestDsCall() {
        // Cancelling the earlier request first keeps only the newest one referenced in dsCallTask.
        if (dsCallTask != null) {
            dsCallTask.cancel();
            dsCallTask = null;
        }
        ScreenInfo sreenInfo = ScreenClient2.getInstance().getScreenInfo();
        // Without screen info the attempt ends quietly. Nothing retries until another MSG_RESET
        // arrives from IM, from the delayed task or from start.
        if (sreenInfo == null) {
            return;
        }
        long screenId = sreenInfo.getId();
        // The screen id and the literal "dscall" form the request.
        GetCallDataApi geOpenApi = new GetCallDataApi(screenId, "dscall");
        // The callback casts the body to String and the error to NetCoreException before handing
        // both on.
        dsCallTask = geOpenApi.makeRequest((responseBody, ex) -> {
            onDsCallResponse((String) responseBody, (NetCoreException) ex);
        });
    }

    /**
     * The JVM initialises InstanceHolder, and with it the single instance, on the first call.
     */
    public static STCallHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Returns null when no pushed item is waiting. The response is then shown without a head, and
     * no delay is scheduled.
     */
    private synchronized QueuesDatasDTO pollQueue() {
        return (QueuesDatasDTO) pendingQueue.poll();
    }

    /**
     * Turns the request result into either a status message or a posted merge step.
     */
    private void onDsCallResponse(String responseBody, NetCoreException exception) {
        String exceptionMsg = null;
        // The exception's own message field is preferred, and getMessage() is the fallback when
        // that field is empty. The chosen text goes into both the log and the status text.
        if (exception != null) {
            if (TextUtils.isEmpty(exception.message)) {
                exceptionMsg = exception.getMessage();
                Logger.errorFormat(tag, "dsCallApi ~ error", exception.getMessage());
            } else {
                exceptionMsg = exception.message;
                Logger.errorFormat(tag, "dsCallApi ~ error", exception.message);
            }
            if (listener != null) {
                listener.onStatusMessage("数拓OpenApi叫号请求叫号接口异常，异常原因->" + exceptionMsg);
            }
            // After an error nothing is rescheduled; the next request waits for another MSG_RESET.
            return;
        }
        try {
            // The body must be a JSON array. A body that is not an array, or a Gson failure, goes
            // to the catch and is only logged, without a status message.
            JSONArray jsonArray = new JSONArray(responseBody);
            if (jsonArray.length() > 0) {
                // Only element 0 is used; any further elements are ignored.
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                Log.d(tag, "dsCallApi result = " + jsonObject + "mSTCallHelperListener = " + listener);
                STCallData stCallData = gson.fromJson(jsonObject.toString(), STCallData.class);
                // Posting instead of calling handleCallData keeps the merge and pendingQueue
                // access on the main looper, whatever thread delivered the response.
                Message msg = handler.obtainMessage(MSG_NOTIFY_DATA);
                msg.obj = stCallData;
                handler.sendMessage(msg);
            } else {
                // An empty array produces a status message and stops here. pendingQueue is
                // untouched, so a waiting item stays queued.
                if (listener != null) {
                    listener.onStatusMessage("数拓OpenApi叫号请求叫号接口成功,但接口数据为空");
                }
            }
        } catch (Exception e) {
            // Parse failures end the cycle without a callback or a new request.
            Logger.errorThrowable(tag, e, "dsCallApi ~ error ");
        }
    }

    /**
     * Delivers the merged data and, when a pushed head was shown, schedules the next request.
     */
    private void notifyDsCallData(STCallData stCallData, QueuesDatasDTO headItem) {
        try {
            JSONArray arr = new JSONArray();
            // The Gson output is re-parsed into a JSONObject because the listener takes org.json
            // types. The array holds this one object.
            String strJson = gson.toJson(stCallData);
            JSONObject obj = new JSONObject(strJson);
            arr.put(obj);
            if (listener != null) {
                // Status text goes out before the data, so the listener learns of success before
                // onDataReady runs.
                listener.onStatusMessage("数拓OpenApi叫号请求叫号接口成功,已将数据更新同步到模板，未显示数据请检查模板");
            }
            if (listener != null) {
                listener.onDataReady(arr);
            }
            // Without a head, no delay is set, and the next request waits for an outside
            // MSG_RESET. With a head, the two conditions below are exact opposites, so exactly one
            // of them schedules. The delay is 15000 ms when memberInfo exists with a non-empty
            // memberType, and 9000 ms otherwise, including when memberInfo is null.
            if (headItem != null) {
                // The earlier delayed task is cancelled and replaced, so delayCallTask always
                // refers to the latest one.
                if (delayCallTask != null) {
                    delayCallTask.cancel();
                    delayCallTask = null;
                }

                // 头部元素有会员身份时，延迟15秒后再重新请求叫号接口
                if (headItem.memberInfo != null && !TextUtils.isEmpty(headItem.memberInfo.memberType)) {
                    // 有会员身份
                    delayCallTask = App.getMainTask().postTaskDelayed(CallFactory.newObjectTask(delayCallAction, this).toTask(), 15000);
                } else if (headItem.memberInfo == null || TextUtils.isEmpty(headItem.memberInfo.memberType)) {
                    // 9秒后再重新请求叫号接口
                    delayCallTask = App.getMainTask().postTaskDelayed(CallFactory.newObjectTask(delayCallAction, this).toTask(), 9000);
                }
            }
        } catch (JSONException e) {
            // On a re-parse failure, only the log is written: neither listener callback runs and
            // no delayed request is scheduled.
            Logger.errorThrowable(tag, e, "notifyDsCallData ~ error");
        }
    }

    /**
     * Builds the list to show: the response items minus those in callState, with the oldest pushed
     * item in front. Example: response [A(call, visitorStatus 1314), B(ready), C(call)] with a
     * queued P gives [P, B]. A's visitorStatus is still set to 0 before A is dropped.
     */
    private void handleCallData(STCallData stCallData) {
        // A response without dscall returns before pollQueue, so a waiting pushed item stays
        // queued and nothing is delivered.
        if (stCallData.dscall == null) {
            return;
        }
        // Items are visited in response order, and the kept ones stay in that order.
        List<QueuesDatasDTO> queuesList = stCallData.dscall.queues_datas;
        // Taken before filtering, so exactly one queued item, or none, is used per processed
        // response.
        QueuesDatasDTO headItem = pollQueue();
        // A fresh list, so the response list is only read while it is being filtered.
        List<QueuesDatasDTO> resultList = new ArrayList<>();
        for (int i = 0; i < queuesList.size(); i++) {
            QueuesDatasDTO item = queuesList.get(i);
            // Null entries are skipped and left out of the result.
            if (item != null) {
                if (TextUtils.equals(item.visitorStatus, "1314")) {
                    // visitorStatus 为 1314 时重置为 0
                    item.visitorStatus = "0";
                }
                if (!TextUtils.equals(item.state, callState)) {
                    // 摘除叫号中的元素，避免重复显示
                    resultList.add(item);
                }
            }
        }
        if (headItem != null) {
            // Index 0 puts the pushed item first in queues_datas; with no head, the filtered list
            // is used as it is.
            resultList.add(0, headItem);
        }
        // The response object is changed in place and then serialized, so the listener never sees
        // the dropped call items.
        stCallData.dscall.queues_datas = resultList;
        // headItem is passed on so the re-request delay can depend on its memberInfo.
        notifyDsCallData(stCallData, headItem);
    }

    private final String testJson = "{\n" +
            "    \"dscall\": {\n" +
            "        \"queues_datas\": [\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "                    \"memberName\": \"张三\",\n" +
            "                    \"memberType\": \"至尊点门人\",\n" +
            "                    \"memberPhone\": \"10000000000\",\n" +
            "                    \"menmemberIcon\": \"\",\n" +
            "                    \"memberShowDesc\": \"\",\n" +
            "                    \"memberBirthday\": \"\"\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733797070000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"call\",\n" +
            "                \"traceId\": \"2024121059184699\",\n" +
            "                \"values\": [\n" +
            "                    \"8844\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"1314\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733797078000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121053142027\",\n" +
            "                \"values\": [\n" +
            "                    \"523\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733797235000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121057263617\",\n" +
            "                \"values\": [\n" +
            "                    \"524\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733797214000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121059184699\",\n" +
            "                \"values\": [\n" +
            "                    \"522\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733797214000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121056701309\",\n" +
            "                \"values\": [\n" +
            "                    \"521\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733797182000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121052139102\",\n" +
            "                \"values\": [\n" +
            "                    \"520\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733797182000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121054057324\",\n" +
            "                \"values\": [\n" +
            "                    \"519\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733797182000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121051017094\",\n" +
            "                \"values\": [\n" +
            "                    \"518\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733797166000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121053559002\",\n" +
            "                \"values\": [\n" +
            "                    \"517\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733796574000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121057108286\",\n" +
            "                \"values\": [\n" +
            "                    \"516\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733796574000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121053756827\",\n" +
            "                \"values\": [\n" +
            "                    \"515\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733797165000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121059047580\",\n" +
            "                \"values\": [\n" +
            "                    \"514\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733796499000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121052281662\",\n" +
            "                \"values\": [\n" +
            "                    \"513\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733796499000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121057386150\",\n" +
            "                \"values\": [\n" +
            "                    \"512\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733796499000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121052298553\",\n" +
            "                \"values\": [\n" +
            "                    \"511\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733796463000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121054014841\",\n" +
            "                \"values\": [\n" +
            "                    \"510\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733796463000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121054774511\",\n" +
            "                \"values\": [\n" +
            "                    \"509\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733796463000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121051513609\",\n" +
            "                \"values\": [\n" +
            "                    \"508\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733796386000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121054145749\",\n" +
            "                \"values\": [\n" +
            "                    \"507\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733796385000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121057398557\",\n" +
            "                \"values\": [\n" +
            "                    \"506\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733796385000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121052438182\",\n" +
            "                \"values\": [\n" +
            "                    \"505\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733796351000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121058710006\",\n" +
            "                \"values\": [\n" +
            "                    \"504\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733796350000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121059974078\",\n" +
            "                \"values\": [\n" +
            "                    \"503\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733796350000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"ready\",\n" +
            "                \"traceId\": \"2024121053202325\",\n" +
            "                \"values\": [\n" +
            "                    \"502\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            },\n" +
            "            {\n" +
            "                \"memberInfo\": {\n" +
            "\n" +
            "                },\n" +
            "                \"modifyTime\": \"1733797070000\",\n" +
            "                \"orderSubType\": \"1\",\n" +
            "                \"state\": \"call\",\n" +
            "                \"traceId\": \"2024121059184699\",\n" +
            "                \"values\": [\n" +
            "                    \"522\"\n" +
            "                ],\n" +
            "                \"visitorStatus\": \"0\"\n" +
            "            }\n" +
            "        ],\n" +
            "        \"waitingTimeInfo\": {\n" +
            "            \"foodNum\": 0,\n" +
            "            \"foodUnit\": \"杯\",\n" +
            "            \"orderNum\": 0,\n" +
            "            \"waitTime\": 0\n" +
            "        }\n" +
            "    },\n" +
            "    \"last_version\": 1733734585\n" +
            "}";

    /**
     * Callbacks this helper makes. onStatusMessage receives readable progress and error text, and
     * onDataReady receives a JSON array holding one call-data object. Calls come from the handler,
     * from the IM listener and from the request callback.
     */
    public interface CallListener {
        /**
         * 状态回调
         *
         * @param message 状态
         */
        void onStatusMessage(String message);

        /**
         * 叫号数据回调
         *
         * @param array 叫号数据
         */
        void onDataReady(JSONArray array);
    }

    /**
     * Holder class whose static field is initialised when the class is first used, which
     * getInstance triggers.
     */
    private static abstract class InstanceHolder {
        /**
         * The only STCallHelper instance.
         */
        static final STCallHelper instance = new STCallHelper();
    }

    /**
     * Replaces any earlier listener. Passing null silences all callbacks while requests and merges
     * keep running.
     */
    public void setListener(CallListener listener) {
        this.listener = listener;
    }

    /**
     * Registers for IM commands and starts one immediate request. Handler messages from before
     * this call are discarded first.
     */
    public void start() {
        imClient.addListener(imListener);
        if (listener != null) {
            // Reaches only a listener set before start.
            listener.onStatusMessage("数拓OpenApi叫号已经开启，正在等待[请求叫号接口]的命令");
        }
        // A null token removes every message and callback on this handler: earlier resets, pending
        // 2-second checks and MSG_UPDATE_QUEUE items not yet added to the queue.
        handler.removeCallbacksAndMessages(null);
        // This first request starts the cycle; later requests come from IM commands and delayed
        // tasks.
        handler.sendEmptyMessage(MSG_RESET);
    }

    /**
     * Detaches from IM, drops pending handler messages and cancels the request in flight. Items
     * already in pendingQueue remain and are taken by the responses after a later start.
     */
    public void stop() {
        imClient.removeListener(imListener);
        // Removes queued MSG_UPDATE_QUEUE and MSG_DELAY_CALL messages along with any pending
        // MSG_RESET.
        handler.removeCallbacksAndMessages(null);
        // Cancelling the in-flight request and clearing the reference leaves no request handle
        // held after stop.
        if (dsCallTask != null) {
            dsCallTask.cancel();
            dsCallTask = null;
        }
    }

}
