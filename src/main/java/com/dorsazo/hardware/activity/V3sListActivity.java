/*
 * Deprecated grid of Zigbee devices. Five seconds after creation, a one-shot Timer copies
 * ZigbeeManager's device table into the adapter's list as MAC and parent-MAC text, then refreshes
 * the grid on the UI thread.
 */
package com.dorsazo.hardware.activity;

import com.dorsazo.hardware.R;


import app.hardware2.ZigbeeManager;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class V3sListActivity extends Activity {
	private GridView gridView;
	private List devices = new ArrayList();
	private ArrayAdapter adapter;
	private void loadDevices() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				Hashtable hashtable = ZigbeeManager.getInstance().getDevices();
				devices.clear();
				for (Object o: hashtable.keySet()) {
					devices.add("MAC:" + (String)o + " \r\nFather MAC:" + hashtable.get(o));
				}
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
			
		}, 5000);
	}
	
	private void initGridAdapter() {
	    adapter = new ArrayAdapter<String>(this, R.layout.gridview_child_item, devices);
	    gridView = new GridView(this);
	    gridView.setAdapter(adapter);
	    setContentView(gridView);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// loadDevices runs before the adapter exists; it only works because its refresh is delayed
		// five seconds.
		loadDevices();
		
		initGridAdapter();
	}
}
