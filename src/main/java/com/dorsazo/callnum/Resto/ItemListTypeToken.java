/*
 * Gson TypeToken that fixes the generic type List<StockItem> for deserializing JSON arrays.
 */
package com.dorsazo.callnum.Resto;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class ItemListTypeToken extends TypeToken<List<StockItem>> {
    ItemListTypeToken() {
    }
}
