/*
 * Contract for a UDP socket with a start and close lifecycle, byte writes and packet sends, and
 * callbacks for state changes and received data.
 */
package app.udp;

import java.net.DatagramPacket;

public interface UdpSocket {


  boolean isOpen();


  boolean isConnected();


  void sendPacket(DatagramPacket data);


  void setStateListener(StateListener listener);


  void setDataListener(DataListener listener);


  void write(byte[] data);


  void start();


  void close();


  interface StateListener {


    void onStarted();


    void onClosed();


    void onException(Exception e);
  }


  interface DataListener {


    void onData(byte[] data);
  }
}
