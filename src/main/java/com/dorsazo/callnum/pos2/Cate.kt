/*
 * Two serializable data classes, a category and its product links. Every field has a default, so a
 * missing key decodes to "", null, 0 or an empty list, and @SerialName maps the snake_case keys.
 */
package com.dorsazo.callnum.pos2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A category of the super-menu price file (cate_list), as RootObject.CateList reads it with Gson.
 */
@Serializable
data class Cate(
    @SerialName("cate_code")
    val cateCode: String = "",
    @SerialName("cate_name")
    val cateName: String? = null,
    val description: String? = null,
    @SerialName("en_description")
    val enDescription: String? = null,
    @SerialName("cate_en_name")
    val cateEnName: String? = null,
    @SerialName("cate_alias_name")
    val cateAliasName: String? = null,
    @SerialName("prod_list")
    val prodList: ArrayList<CateProd> = arrayListOf()
)

@Serializable
data class CateProd(
    @SerialName("spu_code")
    val spuCode: String = "",
    val sort: Int = 0
)
