package com.dorsazo.callnum.chowbus

import com.google.gson.annotations.SerializedName as JsonName

/**
 * Paging info of a ChowBus list response.
 */
data class PageData(
    @JsonName("current_page") val currentPage: Int,
    @JsonName("total_pages") val totalPages: Int
)
