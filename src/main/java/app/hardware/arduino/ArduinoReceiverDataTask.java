/*
 * Decodes one raw frame read from a USB serial device into app events: broadcast intents, remote
 * callbacks through ExternalDeviceService.mCallbacks, and writes to the static fields of AppState.
 * execute() first looks for an RFID identification header. Any other frame goes to receiveData
 * with AppState.rfidType as the filter, which picks a decoder by that value and, for text frames,
 * by prefix and exact length. Partial input is kept in AppState buffers (keyBuffer,
 * receivedBuffer, pendingBuffer) between tasks and appended in call order, so frames handled out
 * of arrival order would interleave. The first device recognized while DeviceRegistry.dirty is
 * false is registered, and the flag is then set.
 */
package app.hardware.arduino;

import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import app.hardware.arduino.message.BaseReceiver;
import com.dorsazo.hardware.arduino.driver.UsbSerialPort;
import com.dorsazo.hardware.arduino.service.ExternalDeviceService;
import ashy.earl.common.app.App;
import app.device.FirmwareDeviceInfo;
import app.hardware.DeviceRegistry;
import hardware.HardwareLog;
import state.AppState;
import util.HexUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance handles one frame only. Everything that lasts between frames is static, in
 * AppState, ExternalDeviceService and DeviceRegistry.
 */
public class ArduinoReceiverDataTask extends BaseReceiver {
	/**
	 * Raw bytes of the frame this task decodes. execute() and receiveData read it, and nothing
	 * reassigns it.
	 */
	private byte[] frame;
	/**
	 * Port the frame came from. It stays null when the one-argument constructor is used, and then
	 * LED frames leave ExternalDeviceService.mPort unchanged.
	 */
	private UsbSerialPort port;

	ArduinoReceiverDataTask(byte[] data) {
		this.frame = data;
	}

	ArduinoReceiverDataTask(byte[] data, UsbSerialPort p) {
		this.frame = data;
		this.port = p;
	}

	/**
	 * Handles filter 1. Text chunks are appended to AppState.receivedBuffer until a chunk ends
	 * with CRLF, and then the whole buffer is parsed as lines. A broadcast goes out only when the
	 * same buffer holds both an 11-character ID line and the line MOV:01.
	 */
	private void bluetoothData(String s) {
		AppState.deviceName = "BLE_DONGLE";
		AppState.deviceVersion = "1.0.1";
		AppState.receivedBuffer = AppState.receivedBuffer + s;
		// A chunk without a trailing CRLF is treated as incomplete: it stays in the buffer and the
		// method returns after marking status OK.
		if (!s.endsWith("\r\n")) {
			if (AppState.debug) {
				HardwareLog.logInfo("Hardware",
						"[Arduino][ArduinoReceiverDataTask] Continue Add And Append Data");
			}
			AppState.status = 1;
		} else {
			if (AppState.debug) {
				HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
					+ "[blutoothData()]Receiver All Data:" + AppState.receivedBuffer);
			}
			try {
				boolean id_founded = false;
				boolean mov_founded = false;
				String content = "";
				String[] lines = AppState.receivedBuffer.split("\r\n");
				// When the buffer holds nothing but CRLFs, split drops every trailing empty string
				// and yields an empty array, so the method returns here.
				if (lines.length == 0) {
					return;
				} else {
					for (String line : lines) {
						if (line == null || line.length()==0)
							continue;
						// The length test pins the ID to eight characters after the prefix, for
						// example "ID:12345678" gives content "12345678". Any other length is
						// ignored.
						if (line.contains("ID:") && line.length() == 11) {
							content = line.replace("ID:", "");
							id_founded = true;
						}
						// Only exact MOV:01 and MOV:00 lines are acted on. MOV:00 only logs, so
						// without MOV:01 no broadcast is sent even when an ID was found.
						if (line.contains("MOV:") && line.length() == 6) {
							if (line.equals("MOV:01"))
								mov_founded = true;
							if (line.equals("MOV:00"))
								HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
										+ "[blutoothData()]Device Reset");
						}
						// BAT lines only produce debug logging. They never change state or block
						// the broadcast.
						if (line.contains("BAT:") && line.length() == 6) {
							if (line.equals("BAT:01")) {
								if (AppState.debug) {
									HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
											+ "[blutoothData()]OK");
								}
							}
							if (line.equals("BAT:00")) {
								if (AppState.debug) {
									HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
											+ "[blutoothData()]LOW DC");
								}
							}
						}
					}

					// The ID and the MOV flag must come from the same completed buffer. Content is
					// the last matching ID line if several appear.
					if (id_founded && mov_founded) {
						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("vid", 9999);
						intent.putExtra("pid", 9999);
						intent.setAction("action.inputevent.askeyboard");
						intent.putExtra("device_type", "BLEDONGLE_SMT_01");
						intent.putExtra("content", content);
						App.getAppContext().sendBroadcast(intent);
						AppState.lastData = content;
						HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
								+ "[bluetoothData()][Via NFC]" + content);
						HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
								+ "[bluetoothData()]BroadCast Has Send");
					}
					// The buffer is reset only after a full parse, so the next frame starts a new
					// message.
					AppState.receivedBuffer = "";
					AppState.status = 1;

					// The registry is written only while dirty is false. Setting it afterwards
					// stops this and every other handler from adding another device.
					if (DeviceRegistry.dirty == false) {
						FirmwareDeviceInfo info_BleDongl = new FirmwareDeviceInfo(
								"BleDongle", "BLE USB Dongle", "4292", "60000",
								"摇一摇感应触发", "杭州美斯特", "uncertain",
								DeviceRegistry.DeviceType2.SERIAL2USB,
								AppState.deviceName, AppState.deviceVersion);
						DeviceRegistry.getInstance().addDevice(
								info_BleDongl);
						DeviceRegistry.dirty = true;
						refreshRegistry();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				HardwareLog
						.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
								+ " Serial Data length is not ok,Don't Handle Serial Data:"
								+ s);
				// Status -1 and an empty lastData mark the failed parse for readers of AppState.
				AppState.status = -1;
				AppState.lastData = "";
			}
		}
	}

	/**
	 * Parses a pipe-separated distance frame of the form name|version|status|raw or
	 * name|version|raw. The raw value is scaled by 0.01, so "150" becomes 1.5, and the result is
	 * pushed to every registered callback.
	 */
	private void gY53(String receiver_value) {
		// Kept when the field count is above four: neither branch below runs, and this initial
		// value is what gets broadcast.
		float distance = -0.01f;
		String[] str_array = receiver_value.split("\\|");
		// Fewer than three fields cannot hold a distance, so the method stops with status -1 and
		// no callback.
		if (str_array.length <= 2) {
			HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
					+ "[gY53()][Data Format Error]");
			AppState.status = -1;
			return;
		}
		if (str_array.length == 4) {
			AppState.deviceName = str_array[0];
			AppState.deviceVersion = str_array[1];
			// Byte.parseByte throws on text outside -128..127. The switch only logs known status
			// codes, and the distance is still sent whatever the code.
			byte status = Byte.parseByte(str_array[2]);
			switch (status) {
			case 0:
				break;
			case 1:
				HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
						+ "[gY53()][周围环境光影响]");
				break;
			case 2:
				HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
						+ "[gY53()][返回的信号弱]");
				break;
			case 4:
				HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
						+ "[gY53()][超出测量量程]");
				break;
			case 5:
				HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
						+ "[gY53()][硬件故障]");
				break;
			case 8:
				HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
						+ "[gY53()][内部算法的溢出或溢出]");
				break;
			case 7:
				HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
						+ "[gY53()][硬件故障]");
				break;
			case 14:
				HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
						+ "[gY53()][无效测量]");
				break;
			}
			distance = Float.valueOf(str_array[3]) * 0.01f;
		}

		if (str_array.length == 3) {
			AppState.deviceName = str_array[0];
			AppState.deviceVersion = str_array[1];
			distance = Float.valueOf(str_array[2]) * 0.01f;

		}

		// beginBroadcast and finishBroadcast bracket the loop. Holding the list's lock keeps
		// another handler from starting a second broadcast on the same list in between. A
		// RemoteException from one callback is printed, and the loop goes on to the next.
		synchronized (ExternalDeviceService.mCallbacks) {
			final int N = ExternalDeviceService.mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					ExternalDeviceService.mCallbacks.getBroadcastItem(i).onDistance(distance);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			ExternalDeviceService.mCallbacks.finishBroadcast();
		}
		AppState.status = 1;
	}

	/**
	 * Handles the 16-character HCSR frame (name|version|presence|distance). The debounced presence
	 * goes to handleOccupancyState and the distance to handleSupersonicData, in that order.
	 */
	private void hCSR(String s) {
		String[] wanData = filterHcsrMessage(s);
		if (wanData == null) {
			return;
		} else {
			AppState.deviceName = wanData[0];
			AppState.deviceVersion = wanData[1];
			String personState = wanData[2];
			String distance_str = wanData[3];
			handleOccupancyState(personState);
			handleSupersonicData(distance_str);
			if (DeviceRegistry.dirty == false) {
				FirmwareDeviceInfo info_hcsr = new FirmwareDeviceInfo(
						"综合传感器距离模块", "超声波模块", "6790",
						"29987", "感应触发", "示例电子", "1.0",
						DeviceRegistry.DeviceType2.SERIAL2USB,
						AppState.deviceName, AppState.deviceVersion);
				DeviceRegistry.getInstance().addDevice(info_hcsr);

				DeviceRegistry.dirty = true;

				refreshRegistry();
			}
		}
	}

	/**
	 * Returns the four split fields with the presence field debounced through AppState.hcsrState
	 * and hcsrCounter, or null with status -1 when the field count is not four. The returned array
	 * is the split result itself, edited in place.
	 */
	private String[] filterHcsrMessage(String s) {
		String[] wanData = null;
		String[] str_array = s.split("\\|");
		if (4 != str_array.length) {
			HardwareLog.logError("Hardware",
					"[Arduino][][ArduinoReceiverDataTask][hCSRMessageFilter]communication_error");
			AppState.status = -1;
			return wanData;
		} else {
			wanData = str_array;
			int xx = Integer.valueOf(wanData[2]);
			// Keeps reporting presence for a few empty readings before reporting absence
			if (xx == 0) {
				if (AppState.hcsrState == 1) {
					if (AppState.hcsrCounter > 4) {
						AppState.hcsrCounter = 0;
						AppState.hcsrState = 0;
						wanData[2] = String.valueOf(0);
					} else {
						AppState.hcsrCounter++;
						wanData[2] = String.valueOf(1);
					}
				} else
					AppState.hcsrState = 0;
			} else {
				AppState.hcsrCounter = 0;
				AppState.hcsrState = 1;
			}
			return wanData;
		}
	}

	/**
	 * Handles the 11-character HKVS frame, for example "HKVS|10|Y\r\n". The third field, CRLF
	 * included, must be exactly three characters long.
	 */
	private void hKVS(String s) {
		String[] str_array = s.split("\\|");
		String personState = null;
		if (str_array.length == 3) {
			AppState.deviceName = str_array[0];
			AppState.deviceVersion = str_array[1];
			personState = str_array[2];
			// Only Y or N followed by CRLF changes anything. Another three-character value still
			// sets status 1 and may register the device.
			if (personState.length() == 3) {
				switch (personState) {
				case "Y\r\n":
					// AppState.personDetected makes this edge-triggered: the ULTRASONIC and
					// CAMERASENSOR intents go out only when presence changes, not on every
					// repeated Y or N.
					if (!AppState.personDetected) {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.ULTRASONIC");
						intent.putExtra("someone", true);
						App.getAppContext().sendBroadcast(intent);

						Intent cameraIntent = new Intent();
						cameraIntent.setAction("android.intent.action.CAMERASENSOR");
						cameraIntent.putExtra("personstate", true);
						App.getAppContext().sendBroadcast(cameraIntent);

						AppState.personDetected = true;
					}
					break;
				case "N\r\n":
					if (AppState.personDetected) {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.ULTRASONIC");
						intent.putExtra("someone", false);
						App.getAppContext().sendBroadcast(intent);

						Intent cameraIntent = new Intent();
						cameraIntent.setAction("android.intent.action.CAMERASENSOR");
						cameraIntent.putExtra("personstate", false);
						App.getAppContext().sendBroadcast(cameraIntent);

						AppState.personDetected = false;
					}
					break;
				}
				AppState.status = 1;
				if (DeviceRegistry.dirty == false) {
					FirmwareDeviceInfo info_hcsr = new FirmwareDeviceInfo(
							"海康威视区域触发", "uncertain", "6790",
							"29987", "区域感应触发", "示例 海康威视", "1.0",
							DeviceRegistry.DeviceType2.SERIAL2USB,
							AppState.deviceName, AppState.deviceVersion);
					DeviceRegistry.getInstance().addDevice(info_hcsr);

					DeviceRegistry.dirty = true;

					refreshRegistry();
				}
			}
		} else {
			AppState.status = -1;
		}
	}

	/**
	 * Routes a frame by filter, which is AppState.rfidType. 5 assembles key-call packets from
	 * bytes. 0 decodes text sensor frames. 1 is the line-based dongle protocol. 2 and 3 pass the
	 * hex string of the raw bytes to the RFID handler. 4 is the single-newline ZigBee probe.
	 */
	private void receiveData(byte[] data, int filter) {
		if (filter == 5) {
			for (byte i : data) {
				// Bytes are added to the shared keyBuffer before any check, so one packet may
				// arrive across several frames.
				AppState.keyBuffer.add(i);
			}
			if (AppState.keyBuffer.size() >= 2) {
				// Once two bytes are present, the buffer must start with -86 then 85. Otherwise it
				// is dropped whole, and assembly starts again with the next frame.
				if (AppState.keyBuffer.get(0) != -86  || AppState.keyBuffer.get(1) != 85) {
					AppState.keyBuffer.clear() ;
					return ;
				}
			}
			// Only a buffer of at least 25 bytes is decoded, from its first 25 bytes. Byte 3
			// selects the layout, and the buffer is cleared after every decode.
			if (AppState.keyBuffer.size() >= 25) {
				HardwareLog.logInfo("Hardware", "[ArduinoReceiverDataTask]"
						+"[ArduinoReceiverDataTask()]" + "[Receiver Data Size:25]");
				// Collects the number's bytes. Slots left at 0x20 become trailing characters that
				// trim() removes after the hex round trip.
				byte[] a = {(byte)0x20,(byte)0x20,(byte)0x20,(byte)0x20,(byte)0x20};
				byte num = AppState.keyBuffer.get(3) ;
				switch(num) {
					case (byte)0xF0: {
						HardwareLog.logInfo("Hardware", "[ArduinoReceiverDataTask]"
								+ "[ArduinoReceiverDataTask()]" + "[Type:2]");
						// Copies up to five bytes from offset 8 until the 0x7C terminator.
						// Example: terminator at offset 12 means bytes 8 to 11 fill a[0..3]. If no
						// terminator appears in bytes 8 to 12, nothing is sent, and the buffer is
						// still cleared below.
						for(byte i = 0; i <= 4; i++) {
							if(AppState.keyBuffer.get(8+i) == (byte)0x7C) {
								String str = HexUtil.fromHex(HexUtil.toHexString(a)).trim();
								int intdata = Integer.valueOf(str);
								// A code equal to the last one sent is dropped as a repeat. The
								// timer below sets last_key_code back to -1 after 2000 ms, so the
								// same number can be called again after that.
								if(intdata == AppState.last_key_code) {
									AppState.keyBuffer.clear();
									HardwareLog.logInfo("Hardware", "[ArduinoReceiverDataTask]"
											+ "[ArduinoReceiverDataTask()]" + "[Clear Repeat]");
									return ;
								}
								AppState.last_key_code = intdata;
								sendKeyCallBroadcast(str);
								AppState.last_key_text = String.valueOf(AppState.last_key_code);
								AppState.status = 1;
								HardwareLog.logInfo("Hardware", "[ArduinoReceiverDataTask]"
										+ "[ArduinoReceiverDataTask()]" + "[Send Boradcast Successfully]");
								new Timer().schedule(new TimerTask() {
									@Override
									public void run() {
										AppState.last_key_code = -1;
									}
								}, 2000);
								// This break leaves only the for loop. The switch then ends, and
								// the buffer is cleared after it.
								break;
							}
							a[i] = AppState.keyBuffer.get(8+i);
						}
						break; }
						
					case (byte)0xF9: {
						HardwareLog.logInfo("Hardware", "[ArduinoReceiverDataTask]"
								+ "[ArduinoReceiverDataTask()]" + "[Type:1]");
						// Same decoding as above, but it reads up to four bytes from offset 10 and
						// stops at 0xBA.
						for(byte i = 0; i < 4; i++) {
							if(AppState.keyBuffer.get(10+i) == (byte)0xBA) {
								String str = HexUtil.fromHex(HexUtil.toHexString(a)).trim();
								int intdata = Integer.valueOf(str);
								if(intdata == AppState.last_key_code) {
									AppState.keyBuffer.clear();
									HardwareLog.logInfo("Hardware", "[ArduinoReceiverDataTask]"
											+ "[ArduinoReceiverDataTask()]" + "[Clear Repeat]");
									return ;
								}
								AppState.last_key_code = intdata;
								sendKeyCallBroadcast(str);
								AppState.last_key_text = String.valueOf(AppState.last_key_code);
								AppState.status = 1;
								HardwareLog.logInfo("Hardware", "[ArduinoReceiverDataTask]"
										+ "[ArduinoReceiverDataTask()]" + "[Send Boradcast Successfully]");
								new Timer().schedule(new TimerTask() {
									@Override
									public void run() {
										AppState.last_key_code = -1;
									}
								}, 2000);
								break;
							}
							a[i] = AppState.keyBuffer.get(10+i);
						}
						break; }
						
					default: 
						HardwareLog.logInfo("Hardware", "[ArduinoReceiverDataTask]"
								+ "[ArduinoReceiverDataTask()]" + "[Type:3]" + AppState.keyBuffer.get(3));
						break ;
				}
				// Reached after every decode attempt, successful or not, so leftover bytes past
				// the first 25 are discarded.
				AppState.keyBuffer.clear();
			}
			return;
		}
		String str = HexUtil.toHexString(data);
		str = HexUtil.fromHex(str);
		if (str != null && filter == 0) {
			if (AppState.debug) {
				HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]" +
						"[ReceiverData]" + str);
			}
			// The prefix and exact-length checks are tried in this order. Text that matches none
			// of them falls through to the pending ZigBee buffer.
			if (str.startsWith("TOF-5140")) {
				tf5140(str);
			}
			else if (str.startsWith("VL53L")) {
				gY53(str);
			}
			else if (str.length() >= 16 && str.startsWith("TFmini-T-01")) {
				tfmini_t_01(str);
			}
			else if (str.length() == 11 && str.startsWith("HKVS")) {
				hKVS(str);
			}
			else if (str.length() == 16 && str.startsWith("HCSR")) {
				hCSR(str);
			}
			else if (str.length() == 8 && str.startsWith("LED")) {
				handleLedData(str);
				if(port != null){
					// Stores the port that carried the LED frame in the service.
					ExternalDeviceService.mPort = port;
				}
			}
			else {
				HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
						+ "[ReceiverData]" + str);
				// Unmatched text is appended until seven characters are collected, and then parsed
				// at once. Example: "3|Yes\r\n" is exactly 7 and becomes the broadcast content
				// "wireless_3_Yes".
				AppState.pendingBuffer = AppState.pendingBuffer + str;
				if (AppState.pendingBuffer.length() >= 7) {
					zigbeeTriggerHandlerMessage(AppState.pendingBuffer);
					AppState.pendingBuffer = "";
				}
			}
		} else if (str != null && filter == 1) {
			bluetoothData(str);
		} else if (str != null && (filter == 2 || filter == 3)) {
			// The RFID path uses the hex text of the raw bytes, not the decoded string, because
			// the length and substring rules in rfidHandlerMessage count hex digits.
			str = HexUtil.toHexString(data);
			if (str == null)
				return;
			rfidHandlerMessage(str);
		} else if (str != null && filter == 4) {
			str = HexUtil.fromHex(HexUtil.toHexString(data));
			if (str == null)
				return;
			zigbeeHandlerMessage(str);
		} else
			HardwareLog.logError("Hardware", "[Arduino][ArduinoReceiverDataTask]"
					+ " Serial Data is NULL");
	}

	/**
	 * Turns a key-call number into a JSON command broadcast. Only the last three characters are
	 * kept, so "1234" is sent as "234". Null or empty input sends nothing.
	 */
	private void sendKeyCallBroadcast(String msg) {
		if(msg == null) {
			return ;
		}
		if (msg.length() == 0)
			return;
		if (msg.length() > 3) {
			msg = msg.substring(msg.length() - 3) ;
			 HardwareLog.logInfo("Hardware", "[DorsazoInputDevice][Filter]:" + msg);		
		}
		String tts = "请" + msg + "号取餐!";
		JSONObject jo = new JSONObject();
		// If a put fails, the exception is printed and the object is still sent with whatever
		// fields were added before the failure.
		try {
			jo.put("cmd", "wddzp_calling_change");
			JSONObject temp = new JSONObject();
			temp.put("voice_switch", "on");
			temp.put("voice_delay_tm", 0);
			temp.put("voice_conent", tts);
			temp.put("no1_ready", msg);
			temp.put("no2_wait", "-1");
			temp.put("no2_ready", "-1");
			jo.put("notes", temp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String call_str = jo.toString();
		Log.d("Hardware",
				"[DorsazoInputDevice][sendBoardCast][Call]" + call_str);
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("vid", 9999);
		intent.putExtra("pid", 9999);
		intent.putExtra("content", call_str);
		intent.putExtra("device_type", "Pro_KeyCall");
		intent.setAction("com.dorsazo.askeyboard.call");
		App.getAppContext().sendBroadcast(intent);
	}

	/**
	 * Accepts only name|version. Any other field count sets status -1 and skips registration.
	 */
	private void handleLedData(String ledData) {
		String[] wanData = ledData.split("\\|");
		if (wanData.length == 2) {
			AppState.deviceName = wanData[0];
			AppState.deviceVersion = wanData[1];
			AppState.status = 1;

			if (DeviceRegistry.dirty == false) {
				FirmwareDeviceInfo info_led = new FirmwareDeviceInfo(
						"LED灯带控制", "LED_WS2812B", "6790",
						"29987", "灯带控制", "示例电子", "1.0",
						DeviceRegistry.DeviceType2.SERIAL2USB,
						AppState.deviceName, AppState.deviceVersion);
				DeviceRegistry.getInstance().addDevice(info_led);
				DeviceRegistry.dirty = true;
				refreshRegistry();
			}
		} else {
			AppState.status = -1;
		}
	}

	/**
	 * The presence value goes to every callback on each reading. The PERSONSTATE intent is sent
	 * only on a change between 0 and 1, tracked in AppState.personStatePosted. Values other than 0
	 * and 1 produce callbacks only.
	 */
	private void handleOccupancyState(String personState) {
		int button = Integer.parseInt(personState);
		AppState.personCount = button;

		synchronized (ExternalDeviceService.mCallbacks) {
			final int N = ExternalDeviceService.mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					ExternalDeviceService.mCallbacks.getBroadcastItem(i).onButtonState(button);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			ExternalDeviceService.mCallbacks.finishBroadcast();
		}

		if (button == 1 && AppState.personStatePosted == false) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.PERSONSTATE");
			intent.putExtra("personState", "1");
			App.getAppContext().sendBroadcast(intent);
			AppState.personStatePosted = true;
		} else if (button == 0 && AppState.personStatePosted) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.PERSONSTATE");
			intent.putExtra("personState", "0");
			App.getAppContext().sendBroadcast(intent);
			AppState.personStatePosted = false;
		}
	}

	/**
	 * The outcome depends on AppState.sensorMode: 0 reports every distance, 1 throttles reports, 2
	 * reports entering and leaving a range. Any other mode reports nothing, and status is still
	 * set to 1.
	 */
	private void handleSupersonicData(String distance_str) {
		if (AppState.sensorMode == 0) {
			synchronized (ExternalDeviceService.mCallbacks) {
				final int N = ExternalDeviceService.mCallbacks.beginBroadcast();
				for (int i = 0; i < N; i++) {
					try {
						ExternalDeviceService.mCallbacks.getBroadcastItem(i).onDistance(
								Float.valueOf(distance_str));
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				ExternalDeviceService.mCallbacks.finishBroadcast();
			}
		}
		 else if (AppState.sensorMode == 1) {
			// Trace with threshold 3: the counter climbs 0, 1, 2, 3 over three readings, and the
			// fourth reading broadcasts and resets it. So one reading in four is reported.
			if (AppState.supersonicCounter >= AppState.supersonicThreshold) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.SUPERSONICWAVE");
				intent.putExtra("distance", Float.valueOf(distance_str));
				App.getAppContext().sendBroadcast(intent);

				AppState.supersonicCounter = 0;

				synchronized (ExternalDeviceService.mCallbacks) {
					final int N = ExternalDeviceService.mCallbacks.beginBroadcast();
					for (int i = 0; i < N; i++) {
						try {
							ExternalDeviceService.mCallbacks.getBroadcastItem(i).onDistance(
									Float.valueOf(distance_str));
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					ExternalDeviceService.mCallbacks.finishBroadcast();
				}
			} else {
				AppState.supersonicCounter++;
			}
		} else if (AppState.sensorMode == 2) {
			// Range mode does nothing unless rangeMax is strictly above rangeMin. Both bounds are
			// inclusive, and inRange makes the intent and onSensorState fire only when the
			// distance enters or leaves the band.
			if (AppState.rangeMax > AppState.rangeMin) {
				float distance = Float.valueOf(distance_str);
				if (distance >= AppState.rangeMin
						&& distance <= AppState.rangeMax) {
					if (AppState.inRange == false) {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.SUPERSONICWAVE");
						intent.putExtra("personState", "1");
						App.getAppContext().sendBroadcast(intent);
						AppState.inRange = true;

						synchronized (ExternalDeviceService.mCallbacks) {
							final int N = ExternalDeviceService.mCallbacks.beginBroadcast();
							for (int i = 0; i < N; i++) {
								try {
									ExternalDeviceService.mCallbacks.getBroadcastItem(i).onSensorState(
											1);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
							ExternalDeviceService.mCallbacks.finishBroadcast();
						}
					}
				} else {
					if (AppState.inRange == true) {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.SUPERSONICWAVE");
						intent.putExtra("personState", "0");
						App.getAppContext().sendBroadcast(intent);
						AppState.inRange = false;

						synchronized (ExternalDeviceService.mCallbacks) {
							final int N = ExternalDeviceService.mCallbacks.beginBroadcast();
							for (int i = 0; i < N; i++) {
								try {
									ExternalDeviceService.mCallbacks.getBroadcastItem(i).onSensorState(
											0);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
							ExternalDeviceService.mCallbacks.finishBroadcast();
						}
					}
				}
			}
		}
		AppState.status = 1;
	}

	private void refreshRegistry() {
		DeviceRegistry.getInstance().refresh();
	}

	/**
	 * Expects 34 hex characters (17 bytes). The UID is characters 4 to 27, which drops the first
	 * two bytes and the last three. The device_type label follows AppState.rfidType. Input of any
	 * other length is only stored in lastData.
	 */
	private void rfidHandlerMessage(String s) {
		String str = s;
		String uid = "";
		HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]" +
				"[rfidHandlerMessage()]" + "READ DATA:" + str);
		if (str.length() == 34) {
			uid = str.substring(4, 28);
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("vid", 9999); 
			intent.putExtra("pid", 9999);
			if (AppState.rfidType == 3) {
				intent.putExtra("device_type", "RFID_JT_6210");
			} else if (AppState.rfidType == 2) {
				intent.putExtra("device_type", "RFID_JT_8300A");
			}else {
				intent.putExtra("device_type", "RFID_OUT_TYPE");
			}
			intent.setAction("action.inputevent.askeyboard");
			intent.putExtra("content", uid);
			App.getAppContext().sendBroadcast(intent);
			AppState.lastData = uid;
			HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]" + "[rfidHandlerMessage()][Via NFC]" + uid);
			HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]" + "[rfidHandlerMessage()]BroadCast Has Send");
		} else {
			AppState.lastData = str;
		}
	}

	/**
	 * Only a string that is exactly one newline produces a broadcast, with fixed content. Any
	 * other input is ignored without logging.
	 */
	private void zigbeeHandlerMessage(String s) {
		String str = s;
		if (str.equals("\n")) {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("vid", 9999);
			intent.putExtra("pid", 9999);
			intent.setAction("action.inputevent.askeyboard");
			intent.putExtra("device_type", "NFC");
			intent.putExtra("content", "ZIGBEE_DEBUG_CONTENT");
			App.getAppContext().sendBroadcast(intent);
			HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
					+ "[ZigBee Broadcast Send Successful]");
		}
	}

	/**
	 * Case-sensitive: only "Yes" and "NO" match. Both are sent as "wireless_<number>_Yes" or
	 * "_No", and any other state is only logged.
	 */
	private void sendZigbeeBroadcast(String number, String state) {
		String key = "";
		switch (state) {
		case "Yes":
			Intent intent1 = new Intent();
			intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent1.putExtra("vid", 9999);
			intent1.putExtra("pid", 9999);
			intent1.setAction("action.inputevent.askeyboard");
			intent1.putExtra("device_type", "NFC");
			key = "wireless_" + number + "_" + "Yes";
			intent1.putExtra("content", key);
			App.getAppContext().sendBroadcast(intent1);
			HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
					+ "[ZigBee Broadcast Send Successful]" + "[Data]" + key);
			break;
		case "NO":
			Intent intent2 = new Intent();
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.putExtra("vid", 9999);
			intent2.putExtra("pid", 9999);
			intent2.setAction("action.inputevent.askeyboard");
			intent2.putExtra("device_type", "NFC");
			key = "wireless_" + number + "_" + "No";
			intent2.putExtra("content", key);
			App.getAppContext().sendBroadcast(intent2);
			HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
					+ "[ZigBee Broadcast Send Successful]" + "[Data]" + key);
			break;
		default:
			HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]" + "[Other Data]");
			break;
		}
	}

	/**
	 * Expects a single line of the form number|state. More than one CRLF-separated line, a line
	 * without a pipe, or a pipe split that is not exactly two fields is ignored.
	 */
	private void zigbeeTriggerHandlerMessage(String data) {
		if (data == null)
			return;
		String[] mResponseData;

		mResponseData = data.split("\r\n");
		if (mResponseData.length == 1) {

			if (mResponseData[0].contains("|")) {
				mResponseData = mResponseData[0].split("\\|");
				if (mResponseData.length != 2)
					return;
				HardwareLog.logInfo("Hardware",
						"[zigbeeTriggerHandlerMessage]" + "[Num:]"
						+ mResponseData[0] + "[State:]" + mResponseData[1]);
			} else {
				HardwareLog.logInfo("Hardware",
						"[zigbeeTriggerHandlerMessage]" + "[Other Data]");
				return;
			}
			String num = mResponseData[0];
			String state = mResponseData[1];
			sendZigbeeBroadcast(num, state);
		} else {
			HardwareLog.logInfo("Hardware",
					"[zigbeeTriggerHandlerMessage]" + "[Other Data]");
		}
	}

	/**
	 * Parses name|version|raw. The distance sent is raw times 0.01, so "123" becomes 1.23. Any
	 * other field count sets status -1 and an error message containing the frame.
	 */
	private void tf5140(String s) {
		String str = s;
		String[] str_array = str.split("\\|");
		if (str_array.length == 3) {
			AppState.deviceName = str_array[0];
			AppState.deviceVersion = str_array[1];
			if (AppState.debug) {
				HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
						+ "[tf5140()]" + Float.valueOf(str_array[2]) * 0.01f);
			}
			synchronized (ExternalDeviceService.mCallbacks) {
				final int N = ExternalDeviceService.mCallbacks.beginBroadcast();
				for (int i = 0; i < N; i++) {
					try {
						ExternalDeviceService.mCallbacks.getBroadcastItem(i).onDistance(
								Float.valueOf(str_array[2]) * 0.01f);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				ExternalDeviceService.mCallbacks.finishBroadcast();
			}
			AppState.status = 1;
			if (DeviceRegistry.dirty == false) {
				FirmwareDeviceInfo info_tf_mini = new FirmwareDeviceInfo(
						"距离debug模组", "TOF5140", "6790",
						"29987", "感应触发", "示例电子", "1.1",
						DeviceRegistry.DeviceType2.SERIAL2USB,
						AppState.deviceName,
						AppState.deviceVersion);
				DeviceRegistry.getInstance().addDevice(info_tf_mini);
				DeviceRegistry.dirty = true;
				refreshRegistry();
			}
		} else {
			AppState.status = -1;
			AppState.errorMessage = "数据格式错误" + str;
		}
	}

	/**
	 * Same three-field format and 0.01 scaling as tf5140. This one also stores the distance in
	 * AppState.tfminiDistance. receiveData only calls it for frames of 16 or more characters.
	 */
	private void tfmini_t_01(String s) {
		String str = s;
		float distance = 0.0f;
		String[] str_array = str.split("\\|");
		if (str_array.length == 3) {
			AppState.deviceName = str_array[0];
			AppState.deviceVersion = str_array[1];
			distance = Float.valueOf(str_array[2]) * 0.01f;
			if (AppState.debug) {
				HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
						+ "[tfmini_t_01()]" + distance);
			}
			synchronized (ExternalDeviceService.mCallbacks) {
				final int N = ExternalDeviceService.mCallbacks.beginBroadcast();
				for (int i = 0; i < N; i++) {
					try {
						ExternalDeviceService.mCallbacks.getBroadcastItem(i).onDistance(distance);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				ExternalDeviceService.mCallbacks.finishBroadcast();
			}
			AppState.tfminiDistance = distance;
			AppState.status = 1;

			if (DeviceRegistry.dirty == false) {
				FirmwareDeviceInfo info_tf_mini = new FirmwareDeviceInfo(
						"综合传感器距离模块", "TFmini", "6790",
						"29987", "感应触发", "示例电子", "1.1",
						DeviceRegistry.DeviceType2.SERIAL2USB,
						AppState.deviceName,
						AppState.deviceVersion);
				DeviceRegistry.getInstance().addDevice(info_tf_mini);
				DeviceRegistry.dirty = true;
				refreshRegistry();
			}
		} else {
			AppState.status = -1;
			AppState.errorMessage = "数据格式错误" + str;
		}
	}

	@Override
	public void execute() {
		if (AppState.rfidType != 3 && frame.length > 6) {
			if ((frame[0] == (byte) 0xe0) && frame[1] == (byte) 0x05
					&& frame[2] == (byte) 106 && (frame[3] == (byte) 0x00)) {
				HardwareLog.logInfo("Hardware", "[Arduino][ArduinoReceiverDataTask]"
						+ "[set Device Type]RFID");
				if (frame[4] == (byte) 0x05 && frame[5] == (byte) 0x44) {
					AppState.rfidType = 2;
					AppState.deviceName = "RFID";
					AppState.deviceVersion = "1.0.2";
					
					if (DeviceRegistry.dirty == false) {
						FirmwareDeviceInfo info_rfid = new FirmwareDeviceInfo(
								"RFID", "RFID_JT_8300A", "0000", "0000",
								"RFID感应触发", "深圳市捷通科技有限公司", "775",
								DeviceRegistry.DeviceType2.SERIAL2USB,
								AppState.deviceName, AppState.deviceVersion);
						DeviceRegistry.getInstance().addDevice(info_rfid);
						DeviceRegistry.dirty = true;
						refreshRegistry();
					}
				}
				if (frame[4] == (byte) 0x07 && frame[5] == (byte) 0x4B) {
					// Once rfidType is 3, the header check above is skipped for every later frame,
					// which then goes straight to the RFID data path.
					AppState.rfidType = 3;
					AppState.deviceName = "RFID";
					AppState.deviceVersion = "1.0.1";
					
					if (DeviceRegistry.dirty == false) {
						FirmwareDeviceInfo info_rfid = new FirmwareDeviceInfo(
								"RFID", "RFID_JT_6210", "0000", "0000",
								"RFID标签触发", "深圳市捷通科技有限公司", "568",
								DeviceRegistry.DeviceType2.SERIAL2USB,
								AppState.deviceName, AppState.deviceVersion);
						DeviceRegistry.getInstance().addDevice(info_rfid);
						DeviceRegistry.dirty = true;
						refreshRegistry();
					}
				}
				return;
			}
		}
		// rfidType doubles as the decoder selector, so an identification frame handled above
		// changes how every later frame is parsed.
		receiveData(frame, AppState.rfidType);
	}
}
