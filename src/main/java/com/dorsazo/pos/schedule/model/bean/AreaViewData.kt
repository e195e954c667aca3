/*
 * Bean for one area on the base map: position and size as strings, sensor serials and person
 * counts. Equality and hashing walk every field in the same order, so objects that compare equal
 * always hash alike.
 */
package com.dorsazo.pos.schedule.model.bean

/**
 * 底图区域实体类
 */
data class AreaViewData(
    val id: Int? = 0,
    val storeId: Int? = 0,
    val x: String? = "",
    val y: String? = "",
    val areaType: Int? = 0,
    val areaName: String? = "",
    val areaCode: String? = "",
    val width: String? = "",
    val height: String? = "",
    val sensorSnList: List<String>? = emptyList(),
    val personMin: String? = "",
    val personMax: String? = "",
    val personReal: String? = "",
    val createTime: String? = "",
    val updateTime: String? = "",
) {

    // Exact class match; areaType is compared right after storeId
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AreaViewData
        // Nullable Ints compare by value, so a null id does not equal 0, though hashCode folds
        // both to 0.
        if (id != other.id) return false
        if (storeId != other.storeId) return false
        if (areaType != other.areaType) return false
        // Coordinates are strings, so "1" and "1.0" are not equal.
        if (x != other.x) return false
        if (y != other.y) return false
        if (areaName != other.areaName) return false
        if (areaCode != other.areaCode) return false
        if (width != other.width) return false
        if (height != other.height) return false
        // List equality is element-wise and order-sensitive, and null does not equal an empty
        // list.
        if (sensorSnList != other.sensorSnList) return false
        if (personMin != other.personMin) return false
        if (personMax != other.personMax) return false
        if (personReal != other.personReal) return false
        if (createTime != other.createTime) return false
        if (updateTime != other.updateTime) return false
        return true
    }

    override fun hashCode(): Int {
        // Each step multiplies by 31 and adds the next field: id 1, storeId 2 and areaType 3 give
        // 1, then 33, then 31*33+3 = 1026 before the strings are added.
        var result = id ?: 0
        result = 31 * result + (storeId ?: 0)
        result = 31 * result + (areaType ?: 0)
        result = 31 * result + (x?.hashCode() ?: 0)
        result = 31 * result + (y?.hashCode() ?: 0)
        result = 31 * result + (areaName?.hashCode() ?: 0)
        result = 31 * result + (areaCode?.hashCode() ?: 0)
        result = 31 * result + (width?.hashCode() ?: 0)
        result = 31 * result + (height?.hashCode() ?: 0)
        result = 31 * result + (sensorSnList?.hashCode() ?: 0)
        result = 31 * result + (personMin?.hashCode() ?: 0)
        result = 31 * result + (personMax?.hashCode() ?: 0)
        result = 31 * result + (personReal?.hashCode() ?: 0)
        result = 31 * result + (createTime?.hashCode() ?: 0)
        result = 31 * result + (updateTime?.hashCode() ?: 0)
        return result
    }
}
