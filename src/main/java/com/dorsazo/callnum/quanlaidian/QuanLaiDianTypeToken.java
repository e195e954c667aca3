/*
 * Declares a final Gson TypeToken for plain Object, constructible only within its package.
 */
package com.dorsazo.callnum.quanlaidian;

import com.google.gson.reflect.TypeToken;

public final class QuanLaiDianTypeToken extends TypeToken<Object> {

    QuanLaiDianTypeToken() {
    }
}
