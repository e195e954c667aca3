/*
 * Maps one Sku from snake_case JSON keys; every field has a default, so absent keys still decode,
 * and the nullable prices become 0 when missing but null when sent as null.
 */
package com.dorsazo.callnum.pos2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Sku(
    @SerialName("sku_code")
    val skuCode: String = "",
    @SerialName("cup_size")
    val cupSize: String? = null,
    val temperature: String? = null,
    @SerialName("unit_label")
    val unitLabel: String? = null,
    val stock: Int = 0,
    val price: Int? = 0,
    @SerialName("origin_price")
    val originPrice: Int? = 0,
    @SerialName("vip_price")
    val vipPrice: Int? = 0,
    @SerialName("price_list")
    val priceList: List<String> = emptyList()
)
