package com.dorsazo.callnum.chowbus

import serialization.JsonName

/**
 * Top-level response wrapper. A null innerData yields an empty menu in parseMenu.
 */
data class ChowbusMenuData(
    @JsonName("data") val innerData: InnerData?
)
