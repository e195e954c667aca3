/*
 * Describes one mini program item and its units. MiniProgramHelper uses this value equality to
 * decide whether a fetched list differs from the cached one.
 */
package com.dorsazo.callnum.hukupos.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MiniProgramData {
    public String foodKey;
    public String foodName;
    public List<UnitsDTO> units = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MiniProgramData that = (MiniProgramData) o;
        // units is compared with List.equals, element by element in order. The same units in
        // another order therefore count as a change and trigger listeners.
        return Objects.equals(foodKey, that.foodKey) && Objects.equals(foodName, that.foodName) && Objects.equals(units, that.units);
    }

    @Override
    public int hashCode() {
        return Objects.hash(foodKey, foodName, units);
    }
    public static class UnitsDTO {
        public String unit;
        public String unitKey;
        public String appExclusivePrice;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            UnitsDTO unitsDTO = (UnitsDTO) o;
            // Compares all three fields null-safely. A changed appExclusivePrice alone makes the
            // item, and so the whole list, unequal.
            return Objects.equals(unit, unitsDTO.unit) && Objects.equals(unitKey, unitsDTO.unitKey) && Objects.equals(appExclusivePrice, unitsDTO.appExclusivePrice);
        }

        @Override
        public int hashCode() {
            return Objects.hash(unit, unitKey, appExclusivePrice);
        }

        @Override
        public String toString() {
            return "{" + "\"unit\":\"" + unit + "\"" + "\"unitKey\":\"" + unitKey + "\"" + "\"appExclusivePrice\":\"" + appExclusivePrice + "\"" + '}';
        }
    }
}
