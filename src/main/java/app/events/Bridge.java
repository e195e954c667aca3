/*
 * Pairs an ArduinoController target with a method that accepts event objects.
 */
package app.events;

import app.hardware.arduino.ArduinoController;

public interface Bridge {
    
    ArduinoController getTarget();
    
    void submit(Object event);

}
