/*
 * Gson type token capturing List<? extends ShopData> for deserialising shop lists.
 */
package com.dorsazo.pos.schedule.controller;

import com.google.gson.reflect.TypeToken;
import com.dorsazo.pos.schedule.model.bean.ShopData;

import java.util.List;

public final class ShopListToken extends TypeToken<List<? extends ShopData>> {
    ShopListToken() {
    }
}
