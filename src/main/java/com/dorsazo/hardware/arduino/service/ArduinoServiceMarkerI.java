/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.dorsazo.hardware.arduino.service;

public abstract class ArduinoServiceMarkerI {
}
