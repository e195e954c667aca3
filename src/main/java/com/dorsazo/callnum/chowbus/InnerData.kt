/*
 * Inner "data" object holding the item list, again under "data", plus page info.
 */
package com.dorsazo.callnum.chowbus

import com.google.gson.annotations.SerializedName as JsonName

data class InnerData(
    @JsonName("data") val menuItems: List<MenuItem2>?,
    @JsonName("page") val page: PageData?
)
