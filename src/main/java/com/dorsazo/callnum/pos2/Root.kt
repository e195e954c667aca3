/*
 * Holds decoded "prod_list" Spu and "cate_list" Cate entries; either list is empty when its key is
 * absent.
 */
package com.dorsazo.callnum.pos2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Root(
    @SerialName("prod_list")
    val prodList: ArrayList<Spu> = arrayListOf(),
    @SerialName("cate_list")
    val cateList: ArrayList<Cate> = arrayListOf()
)
