/*
 * One selectable spec value; priceInCents, when present, is added to the item's base price.
 */
package com.dorsazo.callnum.chowbus

import com.google.gson.annotations.SerializedName as JsonName

data class CustomizedOption(
    @JsonName("name") val name: String,
    @JsonName("foreign_name") val foreignName: String,
    @JsonName("price_in_cents") val priceInCents: Int?
)
