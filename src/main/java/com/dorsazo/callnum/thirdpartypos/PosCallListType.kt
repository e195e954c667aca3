/*
 * Gives Gson the generic type of a list of nullable NewPosCall entries.
 */
package com.dorsazo.callnum.thirdpartypos

import com.google.gson.reflect.TypeToken
import com.dorsazo.callnum.thirdpartypos.data.NewPosCall

class PosCallListType : TypeToken<List<NewPosCall?>?>() {

}
