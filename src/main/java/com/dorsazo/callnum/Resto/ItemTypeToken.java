package com.dorsazo.callnum.Resto;

import com.google.gson.reflect.TypeToken;

import unnamed.Item;

public final class ItemTypeToken extends TypeToken<Item> {
    ItemTypeToken() {
    }
}
