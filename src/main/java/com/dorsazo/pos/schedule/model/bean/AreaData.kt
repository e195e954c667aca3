/*
 * Bean for one table area whose display name copies tableAreaName.
 */
package com.dorsazo.pos.schedule.model.bean

/**
 * 区域列表
 */
data class AreaData(
    val tableAreaCode: String? = "",
    val tableAreaName: String? = "",
    val tableInfoList: MutableList<TableVo> = mutableListOf(),
) : AbsTextData() {

    /**
     * Runs after the base initializer, so this value replaces its empty default.
     */
    init {
        setAutoTextName()
    }

    override fun setAutoTextName() {
        autoTextName = tableAreaName
    }
}
