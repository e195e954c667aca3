/*
 * Base for beans with a display name that subclasses fill in through setAutoTextName.
 */
package com.dorsazo.pos.schedule.model.bean

abstract class AbsTextData {
    var autoTextName: String? = ""

    abstract fun setAutoTextName()

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (javaClass != other?.javaClass)
            return false
        other as AbsTextData
        // Needs an exact class match, and two null names count as equal.
        return autoTextName == other.autoTextName
    }

    override fun hashCode() = autoTextName?.hashCode() ?: 0
}
