/*
 * Holds one product record decoded by kotlinx.serialization, carrying its nested lists of Image
 * and Sku, a map of string extras, and its display flags.
 */
package com.dorsazo.callnum.pos2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes. Snake_case keys
 * map through SerialName, while description, energy, nutrition, status and sort use the property
 * name itself as the key.
 */
@Serializable
data class Spu(
    @SerialName("spu_code")
    val spuCode: String = "",
    @SerialName("spu_name")
    val spuName: String? = null,
    @SerialName("spu_en_name")
    val spuEnName: String? = null,
    @SerialName("spu_alias_name")
    val spuAliasName: String? = null,
    val description: String? = null,
    @SerialName("en_description")
    val enDescription: String? = null,
    @SerialName("make_desc")
    val makeDesc: String? = null,
    val energy: String? = null,
    val nutrition: String? = null,
    val status: Int = 0,
    @SerialName("is_combo")
    val isCombo: Boolean = false,
    @SerialName("is_new")
    val isNew: Boolean = false,
    @SerialName("is_hot")
    val isHot: Boolean = false,
    @SerialName("is_recommend")
    val isRecommend: Boolean = false,
    @SerialName("is_decaff")
    val isDecaff: Boolean = false,
    val sort: Int = 0,
    @SerialName("main_image")
    val mainImage: String? = null,
    @SerialName("image_list")
    val imageList: List<Image> = emptyList(),
    @SerialName("extra_info")
    val extraInfo: Map<String, String> = emptyMap(),
    @SerialName("sku_list")
    val skuList: List<Sku> = emptyList()
)
