package com.dorsazo.callnum.Resto;

import com.google.gson.reflect.TypeToken;

import unnamed.Item;

public final class ItemListTypeToken extends TypeToken<Item> {
    ItemListTypeToken() {
    }
}
