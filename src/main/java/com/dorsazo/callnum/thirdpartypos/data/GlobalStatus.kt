/*
 * Constants tagging a message's source (the POS client or the shutuo server) and its data kind:
 * call, menu or all.
 */
package com.dorsazo.callnum.thirdpartypos.data

class GlobalStatus {

    companion object {
        val SEND_FROM_POS_CLIENT = "from_pos_client"
        val SEND_FROM_SHUTUO_SERVER = "from_shutuo_server"
        val DATA_TYPE_CALL = "call"
        val DATA_TYPE_MENU = "menu"
        val DATA_TYPE_ALL = "all"
    }
}
