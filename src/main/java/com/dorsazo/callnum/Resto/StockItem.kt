/*
 * Gson-mapped pair of a size identifier and its remaining stock count, read from JSON.
 */
package com.dorsazo.callnum.Resto

import com.google.gson.annotations.SerializedName as JsonName

data class StockItem(
    @field:JsonName("sizeUid") val sizeUid: String,
    @field:JsonName("remainingStock") val remainingStock: Int
    )
