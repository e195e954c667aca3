/*
 * Subclasses TypeToken with a concrete argument so getType() returns List<MiniProgramData>,
 * letting Gson build typed elements in MiniProgramHelper.
 */
package com.dorsazo.callnum.hukupos;

import com.google.gson.reflect.TypeToken;
import com.dorsazo.callnum.hukupos.bean.MiniProgramData;

import java.util.List;

class MiniProgramListToken extends TypeToken<List<MiniProgramData>> {
    final MiniProgramHelper this$0;

    MiniProgramListToken(MiniProgramHelper outer) {
        super();
        this.this$0 = outer;
    }
}
