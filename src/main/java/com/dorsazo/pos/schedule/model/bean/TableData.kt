/*
 * Table record for a shop; init copies tableName into autoTextName, and the companion holds an
 * all-empty instance plus channel and status codes.
 */
package com.dorsazo.pos.schedule.model.bean

data class TableData(
    val shopCode: String? = "",
    val shopName: String? = "",
    val tableAreaCode: String? = "",
    val tableAreaName: String? = "",
    val tableCode: String? = "",
    val tableName: String? = "",
    val qrCodeUrl: String? = "",
    val qtyRange: String? = "",
    val registrationId: String? = "",
    val tableStatus: String? = "",//桌台状态 0-关台 1-开台
    val openTime: String? = ""
) : AbsTextData() {

    companion object {
        val EMPTY = TableData("", "", "", "", "", "", "", "", "", "", "")

        const val TABLE_CHANNEL_IMG_SAVER = 1//节能画面
        const val TABLE_CHANNEL_IMG_NORMAL = 2//正常画面

        /**
         * tableStatus is a String, so compare it against these string codes, not the Int channel
         * constants above.
         */
        const val TABLE_STATUS_CLOSE = "0" //关台
        const val TABLE_STATUS_OPEN = "1"//开台
    }

    init {
        setAutoTextName()
    }

    override fun setAutoTextName() { autoTextName = tableName }
}
