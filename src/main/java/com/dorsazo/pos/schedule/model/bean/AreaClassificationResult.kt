package com.dorsazo.pos.schedule.model.bean

/**
 * 区域分类结果
 */
data class AreaClassificationResult(
    val greenList: MutableList<AreaViewData> = mutableListOf(),
    val yellowList: MutableList<AreaViewData> = mutableListOf(),
    val redList: MutableList<AreaViewData> = mutableListOf(),
)
