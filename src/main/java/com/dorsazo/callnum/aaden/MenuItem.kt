package com.dorsazo.callnum.aaden

/**
 * One size of the Aaden POS menu as the menu template reads it.
 */
data class MenuItem(
    val sizeCode: String,
    val sizeTitle: String,
    val standardCallNumber: Int,
    val sizeUid: String,
    val price: String,
    val servicePrice: String,
    val usingStatus: String,
    val packageGoodInfo: Any?
)
