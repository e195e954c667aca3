package com.dorsazo.callnum.aaden

/**
 * The wrapped form of the Aaden broadcast menu: {"data":[{"Size","Size_Title"}]}.
 */
data class AadenServiceBase(
    val data: List<AadenCallProvider.CallData>
)
