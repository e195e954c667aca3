/*
 * Carries the code and category fields of the ExtraInfo variant tagged chabaidao; every field
 * defaults to empty.
 */
package com.dorsazo.callnum.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("chabaidao")
data class ChaBaiDaoProductExtra(val code: String = "", val category: String = "", val categoryId: String = "") : ExtraInfo()
