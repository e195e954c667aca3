/*
 * Mutable record of one reported event: an event name, a time value, a status string and its
 * NoteData. Every field has a default, so ReportData() gives an empty record whose note is the
 * shared NoteData.EMPTY.
 */
package com.dorsazo.reportdata.data

data class ReportData (
    var event: String = "",
    var time: Long = 0,
    var status: String = "",
    var note: NoteData = NoteData.EMPTY
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ReportData

        if (event != other.event) return false
        if (time != other.time) return false
        if (status != other.status) return false
        // Delegates to NoteData.equals, so two reports match only if their notes match field by
        // field, including success.
        if (note != other.note) return false

        return true
    }

    override fun hashCode(): Int {
        var result = event.hashCode()
        result = 31 * result + time.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + note.hashCode()
        return result
    }

    override fun toString(): String {
        return "ReportData(event='$event', time=$time, status='$status', note=$note)"
    }
}
