/*
 * Drives a serial device through an android.serialport SerialPort. Text commands are hex-encoded
 * and put on a queue, and a Timer sends one per period. A polling read thread decodes incoming
 * bytes to text for a listener, and a send thread that can be suspended repeats a loop payload.
 * openDevice must succeed before anything is written, because send drops data while the output
 * stream is null. Port and baud rate can only change while the port is closed. closeDevice stops
 * the reader and closes the port and its streams.
 */
package com.selnodex.ComAssistant;

import android.util.Log;

import android.serialport.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LockSerialClient {
    /**
     * Static, so all instances share the port and baud rate last set by any constructor or setter.
     */
    private static int iBaudRate;
    private static String sPort;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private ReadThread mReadThread;
    private SendThread mSendThread;
    private SerialPort mSerialPort;
    private OnReceiveListener listener;
    private boolean IS_DEBUG = false; // 调试模式, true时打印日志
    private boolean isSerialOpen = false;

    /**
     * Payload the send thread repeats while resumed; the setHexLoopData, setTxtLoopData and
     * setbLoopData setters replace it.
     */
    private byte[] _bLoopData = {0x30};
    /**
     * Pause in ms between loop-payload writes; getDelay and setDelay read and write it too.
     */
    private int writeDelay = 200;
    /**
     * Poll interval in ms of the read thread, also used as the pause before it restarts after an
     * error.
     */
    private int readDelay = 20;

    private static final String TAG = "SerialClient";

    /**
     * Holds upper-case hex strings; it is synchronized because callers add from their own threads
     * while the timer thread reads and removes the head.
     */
    private  List<String> mCommandList;
    private int sendCommandDelay = 500;//单位毫秒
    private Timer mSendCommandTimer =null;

    public LockSerialClient(String path, int iBaudrate) {
        sPort = path;
        iBaudRate = iBaudrate;

        mCommandList  = Collections.synchronizedList(new ArrayList<String>());

        mSendCommandTimer =  new Timer();

        // Starts at once and fires every sendCommandDelay ms. The period is fixed here, so calling
        // setSendCommandDelay after construction does not change it. Each tick sends at most one
        // command, so 3 queued commands take about 1 s at 500 ms (ticks at 0, 500 and 1000).
        mSendCommandTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The head is removed even when send wrote nothing, so commands queued before
                // openDevice are dropped, one per tick.
                if(mCommandList.size()>0){
                    sendHexCommand(mCommandList.get(0));
                    mCommandList.remove(0);
                }
            }
        }, 0, sendCommandDelay);
    }


    private void log(String msg){

        // Logging stays off unless setDebugMode(true) was called; null messages are skipped.
        if(!IS_DEBUG) return;

        if(msg != null) {

            Log.e(TAG, msg);
            System.out.println(msg);
        }
    }


    private void sendHexCommand(String strCommand ){
        send(Utils.hexToByteArr(strCommand));
    }

    public void addCommand(String strCommand){

       // Each char becomes hex, then 0D0A is appended, the same ending the preset commands use:
       // "AT" gives "4154" + "0D0A" = "41540D0A".
       String strHCommand =  Utils.stringToHexStr(strCommand)+"0D0A";


       // Upper-cased to match the preset commands; hexToByteArr parses either case.
       mCommandList.add(strHCommand.toUpperCase());

    }

    private byte[] dataRx = null;
    /**
     * Runs on the read thread, so the listener is called off the main thread. The bytes are turned
     * into hex and back again, then decoded as GBK by hexStr2String.
     */
    public void checkRxValue(byte[] b) {
        String sRxValue = Utils.hexStr2String(Utils.byteArrToHex(b));

        log("receive=>" + sRxValue);

        if(listener!=null){
            listener.onReceive(sRxValue);
        }
    }

    public void closeDevice() {
        // Makes the read loop exit at its next check; the send thread and the command timer keep
        // running.
        mReadActive = false;

        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }

        try {
            if (this.mOutputStream != null) {
                this.mOutputStream.close();
            }
            if (this.mInputStream != null) {
                this.mInputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.isSerialOpen = false;
    }

    public int getBaudRate() {
        return iBaudRate;
    }

    public int getDelay() {
        return this.writeDelay;
    }

    public String getPort() {
        return sPort;
    }

    public byte[] getbLoopData() {
        return _bLoopData;
    }

    public boolean isSerialOpen() {
        return isSerialOpen;
    }

    /**
     * Writes only when there is data and the port is open. Write errors are printed and not
     * rethrown, so callers get no failure signal.
     */
    public void send(byte[] bOutArray) {
         if(bOutArray!=null&&this.mOutputStream!=null){
            try {
                this.mOutputStream.write(bOutArray);
                log("send=>" + Utils.byteArrToHex(bOutArray));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendTxt(String sTxt) {
        // Uses the platform default charset, while received text is decoded as GBK.
        send(sTxt.getBytes());
    }

    public void setDelay(int iDelay) {
        this.writeDelay = iDelay;
    }

    public boolean setBaudRate(String sBaudRate) {
        // A non-numeric string throws NumberFormatException.
        return setBaudRate(Integer.parseInt(sBaudRate));
    }

    /**
     * Refused while the port is open; the new rate applies at the next openDevice.
     */
    public boolean setBaudRate(int iBaudrate) {
        if (isSerialOpen) {
            return false;
        }
        iBaudRate = iBaudrate;
        return true;
    }

    public void setDebugMode(boolean mode) {
        IS_DEBUG = mode;
    }

    public void setHexLoopData(String sHexLoopData) {
        _bLoopData = Utils.hexToByteArr(sHexLoopData);
    }

    public void setOnReceiveListener(OnReceiveListener listener){
        this.listener = listener;
    }


    /**
     * Like setBaudRate, accepted only while the port is closed and used by the next openDevice.
     */
    public boolean setPort(String newPort) {
        if (!isSerialOpen) {
            sPort = newPort;
            return true;
        }
        return false;
    }

    public void setReadDelay(int delay) {
        this.readDelay = delay;
    }

    public void setSendCommandDelay(int delay) {
        this.sendCommandDelay = delay;
    }

    public void setTxtLoopData(String sTxtLoopData) {
        _bLoopData = sTxtLoopData.getBytes();
    }

    public void setWriteDelay(int delay) {
        this.writeDelay = delay;
    }

    public void setbLoopData(byte[] bLoop) {
        _bLoopData = bLoop;
    }

    /**
     * Wakes the send thread so it writes the loop payload every writeDelay ms; does nothing until
     * openDevice has created that thread.
     */
    public void startSend() {
        if (this.mSendThread != null) {
            this.mSendThread.setResume();
        }
    }

    /**
     * Stop flag shared by the read thread and any replacement thread it starts; openDevice sets it
     * back to true.
     */
    private boolean mReadActive = true;

    private class ReadThread extends Thread {
        private ReadThread() {
        }


        public void run() {
            super.run();

            // Polls instead of blocking. The buffer is sized to available(), so with nothing
            // pending it has length 0, read returns 0 and the loop just sleeps readDelay.
            while (mReadActive) {
                try {
                        if(mInputStream == null) return;
                        byte[] buffer = new byte[LockSerialClient.this.mInputStream.available()];
                        int size = LockSerialClient.this.mInputStream.read(buffer);
                        if (size > 0) {
                            checkRxValue(buffer);
                        }
                        Thread.sleep((long) LockSerialClient.this.readDelay);
                } catch (Throwable th) {
                    // restart reading on a fresh thread and let this one end
                    dataRx = null ;
                    try {
                        Thread.sleep((long) LockSerialClient.this.readDelay);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    // The replacement thread checks mReadActive and the stream again, so a close
                    // in the meantime stops it.
                    mReadThread = new ReadThread();
                    mReadThread.start();
                    th.printStackTrace();
                    return;
                }
            }
        }
    }

    private class SendThread extends Thread {
        public boolean suspendFlag ;

        private SendThread() {
            this.suspendFlag = true;
        }

        /**
         * Starts suspended and waits in wait() until setResume notifies it. While resumed it
         * writes the loop payload and then sleeps writeDelay ms. A suspend takes effect on the
         * next pass, after the current write and sleep.
         */
        public void run() {
            super.run();
            while (!isInterrupted()) {
                synchronized (this) {
                    while (this.suspendFlag) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                send(LockSerialClient.this.getbLoopData());
                try {
                    Thread.sleep((long) LockSerialClient.this.writeDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public synchronized void setResume() {
            this.suspendFlag = false;
            notify();
        }

        /**
         * Does not notify; the running loop reads the flag when it next enters its synchronized
         * block.
         */
        public void setSuspendFlag() {
            this.suspendFlag = true;
        }
    }

    /**
     * Suspends the loop payload and cancels the command timer. A cancelled Timer cannot take new
     * tasks, so queued commands stay unsent for the rest of this instance's life.
     */
    public void stopSendData() {
        if (this.mSendThread != null) {
            this.mSendThread.setSuspendFlag();
            this.mSendCommandTimer.cancel();
        }
        if(this.mSendCommandTimer != null){
            this.mSendCommandTimer.cancel();
        }
    }

    public static interface OnReceiveListener {
        void onReceive(String msg);
    }


    /**
     * The preset commands are already hex-encoded with the 0D0A ending, so they are queued
     * directly without stringToHexStr.
     */
    public  void  getState(  ){
        mCommandList.add("41542b4c4b5354415455533f0D0A");
    }

    public  void  lock(  ){
        mCommandList.add("41542B4F50454E3D302C300D0A");
    }
    public  void  unlock(  ){

        mCommandList.add("41542B4F50454E3D302C36353533350D0A");
    }


    /**
     * Builds text such as "AT+OPEN=1,3000" for channel 1 and howLongMills 3000, then queues it
     * through addCommand(String). 0 and 65535 are accepted, while 65536 throws.
     */
    public void addCommand(byte channe,int howLongMills){
        if (howLongMills < 0 || howLongMills > 65535){
            throw new IllegalArgumentException("argument howLongMills must be more than 0 or less than 65536");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("AT+OPEN=").append(channe).append(",").append(howLongMills);
        addCommand(sb.toString());
    }

    /**
     * Returns true at once if the port is already open. The threads start only after both streams
     * are obtained. If the SerialPort constructor throws, nothing starts and false is returned.
     */
    public boolean openDevice() {
        if(isSerialOpen) return true;
        try {
            // Opens the device file at sPort with flags 0.
            this.mSerialPort = new SerialPort(new File(sPort), iBaudRate, 0);
            this.mOutputStream = this.mSerialPort.getOutputStream();
            this.mInputStream = this.mSerialPort.getInputStream();

            mReadActive = true;
            this.mReadThread = new ReadThread();
            this.mReadThread.start();
            this.mSendThread = new SendThread();
            this.mSendThread.start();

            isSerialOpen = true;
        } catch (SecurityException e) {
            isSerialOpen = false;
            e.printStackTrace();
        } catch (IOException e) {
            isSerialOpen = false;
            e.printStackTrace();
        }


        return isSerialOpen ;
    }

}
