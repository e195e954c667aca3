/*
 * Brand bean whose display name and printed form both come from brandName.
 */
package com.dorsazo.pos.schedule.model.bean

/**
 * 品牌列表
 */
data class BrandData(
    val brandCode: String? = "",
    val brandName: String? = ""
) : AbsTextData() {

    init {
        setAutoTextName()
    }

    /**
     * Compares code and name only; the inherited autoTextName is ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as BrandData
        if (brandCode != other.brandCode) return false
        if (brandName != other.brandName) return false
        return true
    }

    /**
     * A null brandName prints as an empty string, not "null".
     */
    override fun toString(): String {
        return brandName ?: ""
    }

    override fun setAutoTextName() {
        autoTextName = brandName
    }
}
