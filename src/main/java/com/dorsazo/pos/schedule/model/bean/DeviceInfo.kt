/*
 * Groups area, brand, shop and table beans, each null until set, with two id strings.
 */
package com.dorsazo.pos.schedule.model.bean

class DeviceInfo {
    var areaData: AreaData? = null
    var brandData: BrandData? = null
    var shopData: ShopData? = null
    var tableData: TableData? = null
    var screenId: String = ""
    var registrationId: String = ""
}
