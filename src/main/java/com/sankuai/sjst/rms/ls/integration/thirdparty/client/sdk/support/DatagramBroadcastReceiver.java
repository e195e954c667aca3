/*
 * Listens for UDP datagrams on one port on a background thread and hands each one to every
 * registered listener. start launches run once on a new scheduler thread. run opens a non-blocking
 * channel and a selector, then loops on select, copying each received payload into a fresh
 * DatagramPacket tagged with the sender's address. Any exception closes the channel and selector,
 * and unless quit was called, the bind is retried after one second. quit flags the loop to stop,
 * wakes the selector and drops all listeners; the listener list is the lock shared by add, remove
 * and dispatch.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.support;

import com.sankuai.ng.common.threadpool.Schedulers;
import com.sankuai.ng.commonutils.StringUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 基于UDP的广播监听器<br/>
 * 当收到一个有效的UDP数据包后,即使触发到所有的监听器
 */

public class DatagramBroadcastReceiver implements Runnable {

  private static final String TAG = "[ThirdPartyPlatform][DatagramBroadcastReceiver]";
  /**
   * Wait before reopening the channel after any failure in the receive loop, so a repeating error
   * does not spin the thread.
   */
  private static final long RETRY_DELAY_MS = 1000L;
  private int mPort;
  private List<IBroadcastReceiveListener> mListeners;
  /**
   * mStarted guards start so that only one thread runs the loop; mQuit is read by run on every
   * pass.
   */
  private AtomicBoolean mStarted;
  private AtomicBoolean mQuit;
  private Selector mSelector;

  /**
   * 广播接收器
   *
   * @param port 需要监听的端口号
   */
  public DatagramBroadcastReceiver(int port) {
    this.mPort = port;
    this.mQuit = new AtomicBoolean(false);
    this.mStarted = new AtomicBoolean(false);
    this.mListeners = new ArrayList<>();
  }

  /**
   * 添加一个广播监听器
   *
   * @param listener 广播监听器
   */
  public void addBroadcastReceiveListener(IBroadcastReceiveListener listener) {
    if (listener == null)
      return;
    synchronized (mListeners) {
      // Duplicates are ignored, so a listener registered twice is still called once per packet.
      if (!mListeners.contains(listener)) {
        mListeners.add(listener);
      }
    }
  }

  /**
   * 退出广播接收
   */
  public void quit() {
    mQuit.set(true);
    mStarted.set(false);
    if (mSelector != null && mSelector.isOpen()) {
      // wakeup makes a blocked select return, so the loop re-checks mQuit and exits.
      mSelector.wakeup();
      mSelector = null;
    }
    if (mListeners != null) {
      mListeners.clear();
    }
  }

  /**
   * 删除一个广播监听器
   *
   * @param listener 广播监听器
   */
  public void removeBroadcastReceiveListener(IBroadcastReceiveListener listener) {
    if (listener == null)
      return;
    synchronized (mListeners) {
      if (mListeners.contains(listener)) {
        mListeners.remove(listener);
      }
    }
  }

  @Override
  public void run() {
    // Each pass opens a fresh selector and channel, so a failure anywhere leads to rebinding the
    // port on the next pass.
    while (!mQuit.get()) {
      DatagramChannel channel = null;
      try {
        mSelector = Selector.open();
        channel = DatagramChannel.open();
        channel.socket().bind(new InetSocketAddress(mPort));
        channel.configureBlocking(false);
        channel.register(mSelector, SelectionKey.OP_READ);
        int count = -1;
        // select blocks until a datagram is readable or wakeup is called; a count of 0, as after
        // wakeup, skips straight to re-checking mQuit.
        while (!mQuit.get() && ((count = mSelector.select()) >= 0)) {
          if (count > 0) {
            Set<SelectionKey> keys = mSelector.selectedKeys();
            Iterator<SelectionKey> iterator = keys.iterator();
            while (iterator.hasNext()) {
              SelectionKey key = iterator.next();
              if (key.isReadable()) {
                DatagramChannel ch = (DatagramChannel) key.channel();
                // A datagram longer than 4096 bytes is truncated by receive. The buffer is
                // allocated per packet, so each packet owns its bytes.
                ByteBuffer data = ByteBuffer.allocate(4096);
                data.clear();
                SocketAddress socketAddress = ch.receive(data);
                data.flip();
                // Only the received bytes are copied; e.g. a 120-byte datagram gives limit 120 and
                // a 120-byte array, so getData carries no padding.
                byte[] _b = new byte[data.limit()];
                System.arraycopy(data.array(), 0, _b, 0, data.limit());

                DatagramPacket tmpPacket = new DatagramPacket(_b, 0, _b.length);
                if (socketAddress instanceof InetSocketAddress) {
                  tmpPacket.setAddress(((InetSocketAddress) socketAddress).getAddress());
                }

                // Listeners run on this receiver thread while the list is locked, so a slow
                // listener delays the next packet, and add or remove waits until it returns.
                synchronized (mListeners) {
                  if (mListeners != null && mListeners.size() > 0) {
                    for (IBroadcastReceiveListener l : mListeners) {
                      l.onReceive(tmpPacket);
                    }
                  }
                }
              }
              // Selected keys must be removed by hand, otherwise the same key stays in the
              // selected set on the next select.
              iterator.remove();
            }
          }
        }
      } catch (Exception e) {
        LogHelper.d(TAG, StringUtils.getStackTraceString(e));
        if (!mQuit.get()) {
          try {
            Thread.sleep(RETRY_DELAY_MS);
          } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            // An interrupt during the retry wait ends the thread for good; the interrupt flag is
            // restored before returning.
            return;
          }
        }
      } finally {
        if (mSelector != null) {
          try {
            mSelector.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        try {
          if (channel != null) {
            channel.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * 启动广播监听
   */
  public void start() {
    if (mStarted.compareAndSet(false, true)) {
      // compareAndSet makes repeated start calls no-ops while running; quit resets the flag.
      Schedulers.newThread().execute(this);
    }
  }

  /**
   * 广播接收接口定义
   */
  public interface IBroadcastReceiveListener {
    /**
     * @param packet 接收到的广播数据
     */
    void onReceive(DatagramPacket packet);
  }
}
