/*
 * Sorts areas into green, yellow and red lists by occupancy. classify first gives each area a copy
 * whose personReal is the summed person_count of the records matching its sensorSnList. It then
 * splits those copies by personReal divided by personMax.
 */
package com.dorsazo.pos.schedule.controller

import com.dorsazo.pos.schedule.model.bean.AreaClassificationResult
import com.dorsazo.pos.schedule.model.bean.AreaViewData
import com.dorsazo.pos.schedule.model.bean.HKPersonData

class AreaClassifier {

    /**
     * A missing or non-numeric count reads as 0, and a max of 0 gives 0, so such an area lands in
     * green.
     */
    private fun calculateOccupancy(area: AreaViewData): Double {
        val current: Double
        val max: Double
        try {
            current = area.personReal?.toDoubleOrNull() ?: 0.0
            max = area.personMax?.toDoubleOrNull() ?: 0.0
        } catch (e: Exception) {
            return 0.0
        }
        return if (max == 0.0) 0.0 else current / max
    }

    /**
     * Records with a null serial are dropped and null counts add 0. A serial with no records adds
     * 0 to its area.
     */
    private fun assignPersonCounts(areas: List<AreaViewData>, times: List<HKPersonData>): List<AreaViewData> {
        val personBySerial = times
            .filter { it.device_serial != null }
            .groupBy { it.device_serial!! }
            .mapValues { entry -> entry.value.sumOf { it.person_count ?: 0 } }

        return areas.map { area ->
            val total = area.sensorSnList.orEmpty().sumOf { serial -> personBySerial[serial] ?: 0 }
            area.copy(personReal = total.toString())
        }
    }

    private fun splitByOccupancy(areas: List<AreaViewData>): AreaClassificationResult {
        val green = ArrayList<AreaViewData>()
        val yellow = ArrayList<AreaViewData>()
        val red = ArrayList<AreaViewData>()

        areas.forEach { area ->
            val occupancy = calculateOccupancy(area)
            when {
                // For example, 3 of 10 (0.3) is yellow and 7 of 10 (0.7) is red.
                occupancy < 0.3 -> green.add(area)
                occupancy <= 0.6 -> yellow.add(area)
                else -> red.add(area)
            }
        }

        return AreaClassificationResult(green, yellow, red)
    }

    fun classify(areaList: List<AreaViewData>, personDataList: List<HKPersonData>): AreaClassificationResult {
        val updatedAreas = assignPersonCounts(areaList, personDataList)
        return splitByOccupancy(updatedAreas)
    }

}
