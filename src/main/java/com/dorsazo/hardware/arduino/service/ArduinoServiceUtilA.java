/*
 * Holds one static method with an empty body, so calling it has no effect.
 */
package com.dorsazo.hardware.arduino.service;

public abstract class ArduinoServiceUtilA {
    public static void doNothingA() {
    }
}
