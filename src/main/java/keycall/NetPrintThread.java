/*
 * A thread named NetPrint-Thread that runs a MessageLoop over a private MessageQueue; run blocks
 * inside worker.loop().
 */
package keycall;

import app.hardware.arduino.message.MessageLoop;
import app.hardware.arduino.message.MessageQueue;

public class NetPrintThread extends Thread {

    private MessageQueue queue = new MessageQueue();
    private MessageLoop worker = new MessageLoop(queue);

    public NetPrintThread() {
        this.setName("NetPrint-Thread");
    }

    @Override
    public void run() {
        super.run();
        worker.loop();
    }
}
