/*
 * Gson model of one menu item from the meal response, with prices as integer cents. The raw stock
 * field is private, so callers read stock, which falls back to a default when the field is
 * missing. Names, ids and visible channels are mapped straight from the JSON keys given in the
 * annotations.
 */
package com.dorsazo.callnum.chowbus

import com.google.gson.annotations.SerializedName as JsonName

data class MenuItem2(
    @JsonName("id") val id: String,
    @JsonName("name") val name: String,
    @JsonName("foreign_name") val foreignName: String,
    @JsonName("menu_id") val menuId: String,
    @JsonName("menu_category_id") val menuCategoryId: String,
    @JsonName("menu_price_in_cents") val menuPriceInCents: Int,
    @JsonName("customized_properties") val customizedProperties: List<CustomizedProperty>?,
    @JsonName("stock") private val stockValue: Int?,
    @JsonName("visible_channels") val visibleChannels: List<String>
) {
    // 接口未返回库存时默认为10
    val stock: Int
        get() = stockValue ?: 10

    /**
     * Prints the raw stock field as _sold, so it shows null when the response omitted it.
     */
    override fun toString(): String {
        return "MenuItem(id=$id, name=$name, foreignName=$foreignName, menuId=$menuId, menuCategoryId=$menuCategoryId, menuPriceInCents=$menuPriceInCents, customizedProperties=$customizedProperties, _sold=$stockValue, channels=$visibleChannels)"
    }
}
