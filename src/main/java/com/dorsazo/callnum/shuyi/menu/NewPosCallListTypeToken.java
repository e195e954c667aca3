/*
 * Gson type token that lets a JSON array be read as a List of NewPosCall.
 */
package com.dorsazo.callnum.shuyi.menu;

import com.google.gson.reflect.TypeToken;
import com.dorsazo.callnum.hukupos.bean.NewPosCall;

import java.util.List;

class NewPosCallListTypeToken extends TypeToken<List<NewPosCall>> {
}
