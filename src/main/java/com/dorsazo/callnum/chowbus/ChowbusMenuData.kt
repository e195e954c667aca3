/*
 * Top-level meal response wrapper; its "data" object carries the item list.
 */
package com.dorsazo.callnum.chowbus

import com.google.gson.annotations.SerializedName as JsonName

data class ChowbusMenuData(
    @JsonName("data") val innerData: InnerData?
)
