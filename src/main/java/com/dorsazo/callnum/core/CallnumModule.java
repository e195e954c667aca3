/*
 * Shared base for call-number modules: a subclass implements onStartup, onTeardown and onReconfig,
 * and reports results through notifyStateChange and notifyNewCall, which the base forwards to one
 * Listener. Reports from any thread are moved to the main looper, where repeated states and
 * unchanged call lists are dropped before the listener sees them. A token, bumped on each startup
 * and teardown, is stamped on every posted message, so messages queued before a restart or
 * teardown are discarded. startup only runs from a teardown state, and teardown only from a
 * non-teardown one. Static helpers build the JSON call objects and extra-property maps that
 * subclasses pass in.
 */
package com.dorsazo.callnum.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.screen.ScreenClient2;
import app.util.Logger;

import com.dorsazo.data.Caller;
import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.Status;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *    叫号模块的 共用基类
 */
public abstract class CallnumModule {

	public static final String TAG = "callnum";
	/**
	 * Identity of this module, built once from the constructor's id, type and order; passed to the
	 * listener with every state change, and by default with new calls.
	 */
	public final Caller info;

	public  final String configKey;

	private ConfigInfo cacheConfigInfo;
	/**
	 * Sold-out delay in milliseconds; stays 0 until updateSoldOutDelay finds the config entry.
	 */
	private long cacheSoldOutDelayMS = 0;

	private static final int MSG_SET_STATE = 1;
	private static final int MSG_NEW_CALL = 2;

	private Listener mCallback;

	/**
	 * Generation counter: starts at -1, so the first startup makes it 0; stamped into arg1 of each
	 * posted message and compared in processMessage.
	 */
	private volatile int mToken = -1;
	private void incrementToken() {
		mToken += 1;
	}

	/**
	 * Last status accepted by stateChangeInner; startup and teardown check isTeardown on it to
	 * decide whether to run.
	 */
	private Status mState = Status.stop("init");
	private JSONObject mConfig;
	/**
	 * Copy of the last call list delivered, kept to suppress repeats.
	 */
	private JSONArray mCallInfo;
	
	/**
	 * Bound to the main looper so posted state and call updates are applied there; returning true
	 * marks every message as handled.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper(),
			new Handler.Callback() {
				@Override public boolean handleMessage(Message msg) {
					dispatchMessage(CallnumModule.this, msg);
					return true;
				}
			});
	
	static void dispatchMessage(CallnumModule o, Message msg) {
		o.processMessage(msg);
	}
	
	private void processMessage(Message msg) {
		// A message posted under an older token was queued before the latest startup or teardown,
		// so it is dropped.
		if (msg.arg1 != mToken) {
			return;
		}
		switch (msg.what) {
		case MSG_SET_STATE:
			stateChangeInner((Status)msg.obj, false);
			break;
		case MSG_NEW_CALL:
			Object[] msgInfo = (Object[]) msg.obj;
			// The array carries the caller and list captured at post time, since the
			// three-argument overload may be called with a caller other than info.
			notifyNewCall((Caller) msgInfo[0], (JSONArray) msgInfo[1]);
			break;
		}
	}
	
	protected CallnumModule(String callerId, String callerType, int order,String configKey) {
		this.info = new Caller(callerId, callerType, order);
		this.configKey = configKey;
	}

	public JSONObject getConfig() {
		return mConfig;
	}

	public JSONArray getLastCallnum() {
		return mCallInfo;
	}

	public Status getState() {
		return mState;
	}
	
	/**
	 * Unlike startup, this applies in any state and does not bump the token, so messages already
	 * queued are still delivered.
	 */
	public void reconfig(JSONObject config) {
		updateSoldOutDelay();
		mConfig = config;
		onReconfig(config);
	}
	
	public void startup(JSONObject config, Listener callback) {
		// The sold-out delay is refreshed even when startup then returns early.
		updateSoldOutDelay();
		if (!mState.isTeardown()) {
			return;
		}
		Logger.debug(TAG, info.name + "~ startup: config = " + config);
		mConfig = config;
		mCallback = callback;
		// Bumped before onStartup so any message the subclass posts during startup carries the new
		// token.
		incrementToken();
		onStartup(config);
	}

	/**获取沽清时间 单位毫秒*/
	public long getSoldOutDelayMS(){
		return cacheSoldOutDelayMS;
	}

	private void updateSoldOutDelay() {
		ConfigInfo configInfo = ScreenClient2.getInstance().getConfigInfo();
		if (configInfo == null) return;
		JSONObject jsonObject = configInfo.get("menu_sold_out_duration_key");
		if(jsonObject == null) return;
		// Example: a stored 60, or no stored value, gives 60000 ms; a stored 3 is replaced by 180
		// and gives 180000 ms. If the config or its entry is absent, the previous cached value is
		// kept.
		double duration = jsonObject.optDouble("menu_sold_out_duration", 60);
		if (duration == 3.0){
			duration = 180.0;
		}
		//换算成毫秒
		cacheSoldOutDelayMS = (long) (duration * 1000);
	}


	public void teardown() {
		if (mState.isTeardown()) {
			return;
		}
		// Bumped before onTeardown so updates still queued from worker threads are dropped;
		// forChild is false below so the teardown status itself is allowed.
		incrementToken();
		onTeardown();
		stateChangeInner(Status.stop("teardown"), false);
	}

	/**
	 * Wraps the call objects into one array in argument order; with no arguments an empty array is
	 * reported.
	 */
	protected final void notifyNewCall(JSONObject... calls) {
		JSONArray callnum = new JSONArray();
		for (JSONObject call : calls) {
			callnum.put(call);
		}
		notifyNewCall(callnum);
	}
	
	protected final void notifyNewCall(JSONArray callnum) {
		notifyNewCall(info , callnum);
	}

	protected final void notifyNewCall(Caller caller , JSONArray callnum) {
		if (Objects.isNull(callnum)) {
			throw new NullPointerException("state must not be null!");
		}
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Off the main thread the update is posted with the current token, and processMessage
			// re-enters this method on the main thread.
			mMainHandler.obtainMessage(MSG_NEW_CALL, mToken, 0, new Object[]{caller, callnum}).sendToTarget();
		} else {
			// Comparing serialized text drops a list identical to the last one, so the listener
			// only hears about changes.
			if (mCallInfo !=null && mCallInfo.toString().equals(callnum.toString())) {
				return;
			}
			try {
				// Stores a re-parsed copy so later edits to callnum do not alter the stored list;
				// if parsing fails the previous copy stays but the listener is still called.
				mCallInfo = new JSONArray(callnum.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Logger.debugFormat(TAG,"%s~ new call: %s", caller.name, mCallInfo);
			if (mCallback != null) {
				mCallback.onNewCall(caller, callnum);
			}
		}
	}
	
	protected final void notifyStateChange(Status state) {
		stateChangeInner(state, true);
	}
	
	protected final void stateChangeInner(Status state, boolean forChild) {
		if (state == null) {
			throw new NullPointerException("state must not be null!");
		}
		// Subclasses may not report a teardown status; teardown and messages replayed by
		// processMessage pass false, and replayed states were already checked before posting.
		if (forChild && state.isTeardown()) {
			throw new IllegalArgumentException("Must not be teardown! - " + state);
		}
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mMainHandler.obtainMessage(MSG_SET_STATE, mToken, 0, state).sendToTarget();
		} else {
			// Equal statuses in a row are dropped, so the listener sees only transitions.
			if (state.equals(mState)) {
				return;
			}
			Log.d(TAG, info.name + "~ state changed: " + mState + " -> " + state);
			mState = state;
			if (mCallback != null) {
				mCallback.onStateChange(info, state);
			}
		}
	}

	protected abstract void onStartup(JSONObject config);

	protected abstract void onTeardown();

	protected abstract void onReconfig(JSONObject newConfig);

	protected interface Listener {

		void onStateChange(Caller info, Status state);

		void onNewCall(Caller info, JSONArray callnum);

	}

	protected static JSONObject genSingleCall(Map<String, String> extras, String ... numbers) {
		try {
			JSONObject ret = new JSONObject();
			// With null numbers the object is returned empty, with no values array.
			if (numbers == null) {
				return ret;
			}
			JSONArray values = new JSONArray();
			ret.put("values", values);
			for (String number : numbers) {
				values.put(number);
			}
			// Extras are added after values, so an extra keyed "values" replaces the array.
			// Example: genSingleCall(prop("k","v"), "A1") gives {"values":["A1"],"k":"v"}.
			if (extras != null) {
				for (Map.Entry<String, String> e : extras.entrySet()) {
					ret.put(e.getKey(), e.getValue());
				}
			}
			return ret;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	protected static JSONObject genSingleCall(Map<String, String> extras, Map<String,Integer> extrasNumber, String... numbers) {
		try {
			JSONObject ret = new JSONObject();
			if (numbers == null) {
				return ret;
			}
			JSONArray values = new JSONArray();
			ret.put("values", values);
			for (String number : numbers) {
				values.put(number);
			}
			if (extras != null) {
				for (Map.Entry<String, String> e : extras.entrySet()) {
					ret.put(e.getKey(), e.getValue());
				}
			}
			// Integer extras go in last, so one sharing a key with a string extra wins.
			if (extrasNumber != null) {
				for (Map.Entry<String, Integer> e : extrasNumber.entrySet()) {
					ret.put(e.getKey(), e.getValue());
				}
			}

			return ret;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Example: prop("a","1","b","2") gives count 2 and the map {a=1, b=2}; a repeated key keeps
	 * its last value. A null or empty argument yields null, which genSingleCall treats as no
	 * extras.
	 */
	protected static Map<String, String> prop(String ... keyAndValues) {
		if (keyAndValues == null || keyAndValues.length == 0) {
			return null;
		}
		if (keyAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("Must fill as (key,value,key,value,...)");
		}
		Map<String,String> prop = new HashMap<>();
		final int count = keyAndValues.length / 2;
		for (int i=0; i<count; i++) {
			final String key = keyAndValues[i*2];
			final String value = keyAndValues[i*2+1];
			prop.put(key, value);
		}
		return prop;
	}

	protected static Map<String, Integer> propInt(String key, int value) {
		// A null key or a negative value gives null rather than a map; zero is accepted.
		if (key == null || value < 0) {
			return null;
		}
		Map<String, Integer> propInt = new HashMap<>();
		propInt.put(key,value);
		return propInt;
	}
}
