/*
 * Contract that UdpManager drives: start and close run the service, write sends bytes, and the two
 * listener interfaces carry received data and lifecycle events back.
 */
package udpsocket;

import java.net.DatagramPacket;

public interface UdpSocket {

    /**
     * 发送数据
     */
    void write(final byte[] data);

    /**
     * 启动UDP服务
     */
    void start();

    /**
     * 关闭UDP服务
     */
    void close();

    /**
     * 判断UDP socket 是否已经连接
     */
    boolean isConnected();

    /**
     * 判断UDP socket 是否在运行中
     */
    boolean isRunning();

    interface DataListener {
        void onData(byte[] data);
    }

    void sendPacket(DatagramPacket datagramPacket);

    void setDataListener(DataListener dataListener);

    /**
     * UdpManager answers onException by queuing a restart when the network is connected.
     */
    interface StateListener {
        void onStarted();

        void onClosed();

        void onException(Exception e);
    }

    void setStateListener(StateListener listener);

}
