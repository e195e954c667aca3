// Test: AreaClassifier sums sensor counts per area and sorts areas by occupancy (below 0.3 green, up to 0.6 yellow, above red).
package com.dorsazo.pos.schedule.controller

import com.dorsazo.pos.schedule.model.bean.AreaViewData
import com.dorsazo.pos.schedule.model.bean.HKPersonData
import org.junit.Assert.assertEquals
import org.junit.Test

class AreaClassifierTest {
    @Test
    fun splitsByOccupancy() {
        // The person counts below give occupancies of 12/20 = 0.6 for area 1 and 13/20 = 0.65 for
        // area 2, so 0.6 itself is expected to be yellow.
        val a = AreaViewData(id = 1, sensorSnList = listOf("S1"), personMax = "20")
        val b = AreaViewData(id = 2, sensorSnList = listOf("S2"), personMax = "20")
        // Area 3 has a personMax of "0", and the test expects it in the green list.
        val c = AreaViewData(id = 3, sensorSnList = listOf("S3"), personMax = "0")
        // Each sensor's count is matched to the area that lists its serial.
        val result = AreaClassifier().classify(listOf(a, b, c), listOf(
            HKPersonData(device_serial = "S1", person_count = 12),
            HKPersonData(device_serial = "S2", person_count = 13),
            HKPersonData(device_serial = "S3", person_count = 5)))
        assertEquals(listOf(3), result.greenList.map { it.id })
        assertEquals(listOf(1), result.yellowList.map { it.id })
        assertEquals(listOf(2), result.redList.map { it.id })
    }
}
