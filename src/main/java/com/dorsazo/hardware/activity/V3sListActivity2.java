/*
 * Shows the Zigbee network topology as a Graphviz DOT graph in a WebView, with counts of terminal
 * and router devices beside it. buildDotSource turns the device map from ZigbeeManager into DOT
 * text, which is kept in dotSource and served to the page whenever it requests data.dot; the
 * page's other files come from the app's assets. A redraw happens on a fetch click and on serial
 * events of subtype 1. A main-looper handler drives two message chains: message 1 counts the fetch
 * button down over 15 seconds, and message 2 sends a short serial command four times, 5 seconds
 * apart. onDestroy stops both chains and detaches the serial listener.
 */
package com.dorsazo.hardware.activity;

import com.dorsazo.hardware.R;



import app.device2.ExternalDevice;

import app.ebyte.SerialProtocolDevice;

import app.hardware2.UsbManager2;

import app.hardware2.ZigbeeManager;

import android.app.Activity;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

public class V3sListActivity2 extends Activity {
    private Button fetchButton;
    private WebView dotWebView;
    private TextView statsText;

    /**
     * Last DOT text given to the page, and the baseline that renderTopology compares against, so
     * an unchanged graph causes no page update.
     */
    private String dotSource;

    /**
     * -1 means idle; otherwise it holds the uptime in milliseconds of the last fetch click, and
     * updateFetchButton sets it back to -1 once the 15 second window ends.
     */
    private long lastFetchTime = -1; // 上次主动刷新时间

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handleTimerMessage(msg);
        }
    };

    /**
     * Serial events of subtype 1 redraw from the manager's current devices, and other subtypes are
     * ignored; onCreate registers this listener only if a serial helper exists at that moment.
     */
    private SerialProtocolDevice.Listener deviceListener = new SerialProtocolDevice.Listener() {
        @Override
        public void onEvent(int subType, Object obj) {
            if (subType == 1) {
                renderTopology(ZigbeeManager.getInstance().getDevices());
            }
        }
    };

    /**
     * Null or empty maps give an empty string. Example: a type-2 device with MAC A, tag T, father
     * F and rssi -50 yields a red house node "A" labelled T and A, plus a red edge "A" -> "F"
     * labelled -50.
     */
    private String buildDotSource(Map<String, ExternalDevice> graph) {
        if (graph == null || graph.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("digraph ethane {\n");
        sb.append("node [shape=box];\n");

        for (ExternalDevice device : graph.values()) {
            sb.append("\"").append(device.macAddress).append("\" ");
            if (device.deviceType == 2) {
                sb.append("[shape=house, ");
            } else if (device.deviceType == 3) {
                sb.append("[shape=rect, ");
            } else if (device.deviceType == 1) {
                sb.append("[shape=egg, ");
            } else {
                sb.append("[shape=circle, ");
            }
            sb.append("label=\"");
            sb.append(device.tag).append("\n");
            sb.append(device.macAddress).append("\"");
            // Only RSSI strictly below -45 marks the node red, so a value of -45 keeps the default
            // colour.
            if (device.rssi < -45) {
                sb.append(", color=red");
            }
            sb.append("]\n");
        }

        for (ExternalDevice device : graph.values()) {
            // Type-1 devices get no outgoing edge, but they are still drawn as nodes and can be
            // the target of other devices' edges.
            if (device.deviceType == 1) {
                continue;
            }
            sb.append("\"").append(device.macAddress).append("\" ");
            sb.append(" -> ").append("\"").append(device.macFatherAddress).append("\"");
            sb.append(" [label=").append(device.rssi);
            if (device.rssi < -45) {
                sb.append(", color=red");
            }
            sb.append("]\n");

        }
        sb.append("}");
        return sb.toString();
    }

    private void handleTimerMessage(Message msg) {
        switch (msg.what) {
            case 1: { // update fetch button text
                updateFetchButton();
                break;
            }
            case 2: { // send a command to the serial device, repeated every 5 s while arg1 > 0
                sendKeepAlive();
                if (msg.arg1 > 0) {
                    // Re-posts itself with a count one lower; a click that starts at 3 sends at 0,
                    // 5, 10 and 15 seconds, and the message with arg1 = 0 sends without
                    // re-posting.
                    handler.sendMessageDelayed(handler.obtainMessage(2, msg.arg1 - 1, 0), 5000);
                }
                break;
            }
        }
    }

    /**
     * Builds a packet with command 5, channel 1 and a new 8-byte address array, wraps it with
     * frameShort and writes it raw; nothing is sent when no serial helper exists.
     */
    private void sendKeepAlive() {
        SerialProtocolDevice device = UsbManager2.getInstance().getSerialHelper();
        if (device == null) {
            return;
        }
        byte cmd = 5;
        byte channelId = 0x01;
        byte[] zeroMac = new byte[8];
        byte[] payload = SerialProtocolDevice.buildPacket(cmd, channelId, zeroMac, null, true);
        payload = SerialProtocolDevice.frameShort(payload);
        device.sendRaw(payload);
    }

    /**
     * Returns early, leaving the stats as they were, when the new DOT text equals the previous
     * one; otherwise it stores the text, asks the page to run updateMap(), and counts type-2
     * devices as routers and type-3 devices as terminals. A null or empty map skips all of this
     * and shows zero terminals and zero routers.
     */
    private void renderTopology(Map<String, ExternalDevice> graph) {
        int terminalCount = 0;
        int routerCount = 0;

        if (graph != null && !graph.isEmpty()) {
            String dot = buildDotSource(graph);
            if (TextUtils.equals(dot, dotSource)) {
                return;
            }
            dotSource = dot;
            Log.e("ddd", "dot:" + dot);
            dotWebView.evaluateJavascript("updateMap()", null);

            for (ExternalDevice device : graph.values()) {
                if (device.deviceType == 2) {
                    routerCount += 1;
                } else if (device.deviceType == 3) {
                    terminalCount += 1;
                }
            }
        }
        // The total adds one to terminals plus routers: with 2 terminals and 3 routers it shows 6.
        statsText.setText(String.format(Locale.CHINA, "终端：%d个\n路由：%d个\n总计：%d个",
                terminalCount, routerCount, terminalCount + routerCount + 1));
    }

    private void updateFetchButton() {
        if (lastFetchTime == -1) {
            fetchButton.setText("获取网络拓扑");
            fetchButton.setEnabled(true);
        } else {
            // Whole seconds left in the 15 second window, truncated. For example, a click at
            // uptime 100000 read at 103500 gives (15000 - 3500) / 1000 = 11.
            long delta = (15000 - SystemClock.uptimeMillis() + lastFetchTime) / 1000;
            if (delta > 0) {
                fetchButton.setText("正在获取(" + delta + ")...");
                fetchButton.setEnabled(false);
                // Re-posts message 1 every second while time remains; once delta reaches zero the
                // state returns to -1 and the chain stops.
                handler.sendEmptyMessageDelayed(1, 1000);
            } else {
                fetchButton.setText("获取网络拓扑");
                fetchButton.setEnabled(true);
                lastFetchTime = -1;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v3s_list_2);

        fetchButton = findViewById(R.id.fetch_button);
        fetchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The countdown starts before rendering, so the button is disabled straight away.
                lastFetchTime = SystemClock.uptimeMillis();
                updateFetchButton();

                renderTopology(ZigbeeManager.getInstance().getDevices());
                // Removing any pending message 2 first restarts the send sequence instead of
                // running two sequences side by side.
                handler.removeMessages(2);
                handler.obtainMessage(2, 3, 0).sendToTarget();
            }
        });
        findViewById(R.id.clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZigbeeManager.getInstance().resetDevices();
                updateFetchButton();
            }
        });
        updateFetchButton();

        WebView webView = findViewById(R.id.dot_web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl("https://mock.com/xdot.html");
        webView.setWebChromeClient(new WebChromeClient());
        // Intercepts every page request: a URL ending in data.dot is answered with the current
        // dotSource bytes, and any other URL is looked up in assets under "xdot" plus the URL
        // path; a missing asset returns null, which lets the WebView load the request itself.
        webView.setWebViewClient(new WebViewClient() {

            private final AssetManager assetManager = V3sListActivity2.this.getAssets();

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                Log.d("ddd", "load: " + uri);
                if (uri.toString().endsWith("data.dot")) {
                    return new WebResourceResponse("", "", new ByteArrayInputStream(dotSource.getBytes()));
                }
                String path = uri.getPath();
                try {
                    InputStream inputStream = assetManager.open("xdot" + path);
                    return new WebResourceResponse("", "", inputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
        // dotWebView is set only after the client is installed; renderTopology calls it without a
        // null check.
        dotWebView = webView;
        statsText = findViewById(R.id.stats_text);

        SerialProtocolDevice device = UsbManager2.getInstance().getSerialHelper();
        if (device != null) {
            device.addListener(deviceListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending messages 1 and 2, so neither chain fires after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);

        SerialProtocolDevice device = UsbManager2.getInstance().getSerialHelper();
        if (device != null) {
            device.removeListener(deviceListener);
        }
    }
}
