/*
 * Supplies Gson the reflected type List<NewPosCall> so call-list JSON parses into typed calls.
 */
package com.dorsazo.callnum.hukupos;

import com.google.gson.reflect.TypeToken;
import com.dorsazo.callnum.hukupos.bean.NewPosCall;

import java.util.List;

class CallListTypeToken extends TypeToken<List<NewPosCall>> {
}
