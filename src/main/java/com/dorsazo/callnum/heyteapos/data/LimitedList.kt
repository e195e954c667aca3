/*
 * Keeps the newest maxSize entries, three by default, each stamped with the local time; adding a
 * fourth entry to a full list of three drops the oldest first.
 */
package com.dorsazo.callnum.heyteapos.data

import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class LimitedList (private val maxSize: Int = 3) {

    private val list = Collections.synchronizedList(mutableListOf<String>())

    private fun convertTimestampToTime() : String{
        val timestamp = System.currentTimeMillis()
        // 创建一个 SimpleDateFormat，用默认时区显示日期时间
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        sdf.timeZone = TimeZone.getDefault() // 设置默认时区
        // 使用 sdf 将时间戳转换成日期字符串
        return sdf.format(Date(timestamp))
    }

    fun add(item: String) {
        var fullItem = "\n\t\t${ convertTimestampToTime()}\t${ item}"
        // The size check, eviction and insert share one lock, so two concurrent adds cannot both
        // see room and grow the list past maxSize.
        synchronized(list) {
            if (list.size >= maxSize) {
                list.removeAt(0) // 移除第一个元素
            }
            list.add(fullItem)
        }
    }

    // 获取所有元素
    fun getAll(): List<String> {
        // Returns the live synchronized list, not a copy.
        return list
    }

    // 转换List为String
    override fun toString(): String {
        return synchronized(list) {
            list.toString()
        }
    }

}
