/*
 * Serializable event record with an event name, a Long time and note text.
 */
package com.dorsazo.checklib.checknet

import kotlinx.serialization.Serializable

@Serializable
data class EventRptItem(
    public val event:String,
    public val time:Long,
    public val note:String//额外内容
) {

}
