/*
 * Keeps a process-wide list of devices announced by encrypted UDP broadcasts and answers lookups
 * by merchant number. start, called lazily by discoverDevice, binds a DatagramBroadcastReceiver to
 * port 8008 with a listener that decrypts each packet with RC4 using DeviceSecureKey, parses it as
 * JSON into DeviceInfo, and refreshes or withdraws that device's entry. start also schedules an
 * evictor that drops entries not refreshed in time. Every access to the list synchronizes on the
 * list itself. The list starts empty and fills only as broadcasts arrive, so the lookup that
 * triggers start can find nothing.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.support;

import com.google.gson.Gson;
import com.sankuai.ng.common.threadpool.Schedulers;
import com.sankuai.ng.commonutils.StringUtils;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.domain.DeviceInfo;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.enmus.DeviceStatus;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.enmus.DeviceType;
import com.sankuai.ng.common.cipher.rc4.RC4;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 设备自动发现的管理类<br/>
 * 该类负责广播监听并解析收到的数据包<br/>
 * <b>目前该类是单例</b><br/>
 */

public class DeviceDiscoverManager {

  private static final String TAG = "[ThirdPartyPlatform][DeviceDiscover]";

  /**
   * 设备注册信息广播接收端口
   */
  private static final int DEVICE_DISCOVER_PORT = 8008;

  /**
   * 启动互斥
   */
  private static AtomicBoolean mStarted = new AtomicBoolean(false);

  /**
   * With a 30 s period and a 60 s limit, an entry survives up to 90 s after its last broadcast;
   * e.g. refreshed at t=0, it is kept at the t=60 check (60 is not >60) and removed at t=90.
   */
  private static final long EVICTOR_FREQUENCY = TimeUnit.SECONDS.toMillis(30);
  /**
   * 设备注册信息最大保活时间(失活时间>此值后,会被清除)<br/>
   * 用户自动发现设备
   */
  private static final long MAX_KEEPALIVE_TIME = TimeUnit.SECONDS.toMillis(60);

  /**
   * 维护的广播设备列表
   */
  private static List<DeviceInfo> mRegisteredDevices = new ArrayList<>();
  private static Gson mGson = new Gson();
  private static ScheduledExecutorService mEvictorService;
  private static DatagramBroadcastReceiver mDatagramBroadcastReceiver;


  /**
   * 发现设备
   *
   * @param merchantNo 商家编号
   * @return 失败返回null
   */
  public static DeviceInfo discoverDevice(String merchantNo) {
    if (!mStarted.get()) {
      start();
    }

    synchronized (mRegisteredDevices) {
      for (DeviceInfo info : mRegisteredDevices) {
        // Entries lacking a merchant number or poi name are never returned.
        if (StringUtils.isEmpty(info.getMerchantNo()) || StringUtils.isEmpty(info.getPoiName())) {
          continue;
        } else if (info.getMerchantNo().equals(merchantNo)
                && (StringUtils.isEmpty(info.getDeviceType())
                || StringUtils.equals(info.getDeviceType(), DeviceType.POS.name()))) {
          LogHelper.d(TAG, "发现设备 -> " + info);
          return info;
        }
      }
    }

    return null;
  }

  /**
   * 事件处理<br/>
   * 负责解析广播包并更新保活列表
   */
  private static final class DeviceBroadcastReceiver implements DatagramBroadcastReceiver.IBroadcastReceiveListener {
    @Override
    public void onReceive(DatagramPacket packet) {
      if (packet == null)
        return;

      try {
        byte[] data = packet.getData();
        String message = new String(RC4.decry_RC4(data, DeviceSecureKey.initKey(), false), Charset.forName("UTF-8"));
        // Any decrypt, parse or null failure in this block is caught below and the packet is
        // dropped.
        DeviceInfo registerInfo = mGson.fromJson(message, DeviceInfo.class);
        InetAddress addr = packet.getAddress();
        if (addr != null && !StringUtils.isEmpty(addr.getHostAddress())) {
          // The sender's address from the packet replaces any IP carried in the payload.
          registerInfo.setDeviceIp(addr.getHostAddress());
        }

        synchronized (mRegisteredDevices) {
          // List.remove finds the earlier entry through DeviceInfo.equals. Removing first means a
          // broadcast with any status other than FOUND withdraws the device at once, while a FOUND
          // one re-adds it with a new timestamp at the end of the list.
          mRegisteredDevices.remove(registerInfo);
          if (DeviceStatus.FOUND.equals(registerInfo.getDeviceStatus())) {
            registerInfo.setLastestUpdateTime(System.currentTimeMillis());
            mRegisteredDevices.add(registerInfo);
          }
        }
      } catch (Throwable t) {
        LogHelper.e(TAG, "onReceive fail", t);
      }
    }
  }

  /**
   * 启动广播接收<br/>
   * 预留手动调用接口
   */
  public static void start() {

    if (mStarted.compareAndSet(false, true)) {
      mDatagramBroadcastReceiver = new DatagramBroadcastReceiver(DEVICE_DISCOVER_PORT);
      mDatagramBroadcastReceiver.addBroadcastReceiveListener(new DeviceBroadcastReceiver());
      mDatagramBroadcastReceiver.start();

      mEvictorService = Schedulers.newThread();
      // 固定频率检测,超过指定时间未收到某设备广播的,判定为失活
      mEvictorService.scheduleAtFixedRate(new Runnable() {
                                            @Override
                                            public void run() {
                                              synchronized (mRegisteredDevices) {
                                                Iterator<DeviceInfo> iterator = mRegisteredDevices.iterator();
                                                DeviceInfo tmpDevice;
                                                while (iterator.hasNext()) {
                                                  tmpDevice = iterator.next();
                                                  // Age is measured against the receipt time set in
                                                  // onReceive, not any time sent by the device.
                                                  if (System.currentTimeMillis() - tmpDevice.getLastestUpdateTime() > MAX_KEEPALIVE_TIME) {
                                                    iterator.remove();
                                                  }
                                                }
                                              }
                                            }
                                          }
              , EVICTOR_FREQUENCY, EVICTOR_FREQUENCY
              , TimeUnit.MILLISECONDS);
    }
  }

  /**
   * 结束广播接收<br/>
   * 预留手动调用接口
   */
  public void stop() {
    // Registered devices are not cleared here; a later start keeps using the same list.
    if (mStarted.get()) {
      mStarted.set(false);
      mDatagramBroadcastReceiver.quit();
      mEvictorService.shutdownNow();
      mEvictorService = null;
    }
  }
}
