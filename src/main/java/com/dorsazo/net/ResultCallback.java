/*
 * Listener with two hooks: an int status and a FatalError result.
 */
package com.dorsazo.net;

import com.dorsazo.data.FatalError;

public interface ResultCallback {
    void onStatus(int num);
    void onResult(FatalError error);
}
