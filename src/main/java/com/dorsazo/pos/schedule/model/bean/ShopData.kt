/*
 * Shop record whose display text, autoTextName, is the shop name, set once by init when the object
 * is built.
 */
package com.dorsazo.pos.schedule.model.bean

data class ShopData(
    val brandCode: String? = "", //品牌ID
    val brandName: String? = "", //品牌名称
    val shopCode: String? = "",  //门店ID
    val shopName: String? = ""   //门店名称
) : AbsTextData() {
    init {
        setAutoTextName()
    }

    override fun setAutoTextName() { autoTextName = shopName }
}
