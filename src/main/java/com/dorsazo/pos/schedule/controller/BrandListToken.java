/*
 * Gson type token capturing List<? extends BrandData> for deserialising generic brand lists.
 */
package com.dorsazo.pos.schedule.controller;

import com.google.gson.reflect.TypeToken;
import com.dorsazo.pos.schedule.model.bean.BrandData;

import java.util.List;

public final class BrandListToken extends TypeToken<List<? extends BrandData>> {
    BrandListToken() {
    }
}
