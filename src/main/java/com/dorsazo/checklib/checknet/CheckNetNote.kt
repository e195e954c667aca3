/*
 * Serializable BaseNote holding speed, pack_loss and packg_delay_avg as mutable strings.
 */
package com.dorsazo.checklib.checknet

import kotlinx.serialization.Serializable

@Serializable
data class CheckNetNote(
    var speed:String
, var pack_loss:String
, var packg_delay_avg:String) : BaseNote{
}
