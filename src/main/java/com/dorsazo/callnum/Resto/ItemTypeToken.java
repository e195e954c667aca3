/*
 * Gson TypeToken that fixes the type StockItem for deserializing a single JSON object.
 */
package com.dorsazo.callnum.Resto;

import com.google.gson.reflect.TypeToken;

public final class ItemTypeToken extends TypeToken<StockItem> {
    ItemTypeToken() {
    }
}
