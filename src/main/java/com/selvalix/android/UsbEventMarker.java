/*
 * Empty interface declaring no methods; implementing it adds no behavior.
 */
package com.selvalix.android;

public interface UsbEventMarker {
}
