/*
 * Captures the generic type List<? extends NewPosCall> so Gson can deserialize call lists.
 */
package com.dorsazo.callnum.thirdpartypos;

import com.google.gson.reflect.TypeToken;
import com.dorsazo.callnum.thirdpartypos.data.NewPosCall;

import java.util.List;

public final class NewPosCallListType extends TypeToken<List<? extends NewPosCall>> {
    NewPosCallListType() {
    }
}
