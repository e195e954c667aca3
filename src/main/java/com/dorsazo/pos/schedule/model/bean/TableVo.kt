/*
 * Light table entry whose init sets autoTextName to tableName, the same way TableData does.
 */
package com.dorsazo.pos.schedule.model.bean

data class TableVo(
        val tableCode: String? = "", //	桌台编码
        val tableName: String? = "", //	桌台名称
        val qrCode: String? = "",    //桌台表贴二维码链接
)  : AbsTextData() {

    init {
        setAutoTextName()
    }

    override fun setAutoTextName() { autoTextName = tableName }
}
