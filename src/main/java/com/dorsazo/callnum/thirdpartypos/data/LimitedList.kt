/*
 * Keeps a bounded log of strings, each prefixed with the current local time and guarded by the
 * list's own lock; once maxSize entries exist, adding drops the oldest one first.
 */
package com.dorsazo.callnum.thirdpartypos.data

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**集合的大小有限制,默认最大3条数据,添加新数据时,最顶端的一条数据进行移除,且每条数据前面增加时间戳*/
class LimitedList(private val maxSize: Int = 3) {
    private val list = Collections.synchronizedList(ArrayList<String>())

    // 将时间戳转换为时间
    private fun convertTimestampToTime(): String {
        val timeStamp = System.currentTimeMillis()
        // 将时间戳转换为日期
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()) // 指定时间格式
        sdf.timeZone = TimeZone.getDefault() // 设置时区
        val date = Date(timeStamp)
        return sdf.format(date)
    }

    fun add(item: String) {
        val timeItem = "\n\t\t" + convertTimestampToTime() + "\t" + item
        synchronized(list) {
            // With maxSize 3 and entries a, b, c, adding d leaves b, c, d.
            if (list.size >= maxSize) {
                list.removeAt(0)
            }
            list.add(timeItem)
        }
    }

    fun getAll(): List<String> {
        // Returns the backing synchronized list itself, so a caller iterating it must lock on it.
        return list
    }
    override fun toString(): String {
        synchronized(list) {
            return list.toString()
        }
    }
}
