/*
 * Holds one static method with an empty body, so calling it has no effect.
 */
package com.dorsazo.hardware.arduino.service;

public abstract class ArduinoServiceUtilB {
    public static void doNothingB() {
    }
}
