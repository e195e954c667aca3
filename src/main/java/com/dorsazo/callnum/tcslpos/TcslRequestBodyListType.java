package com.dorsazo.callnum.tcslpos;

import com.dorsazo.callnum.tcslpos.bean.TcslRequestBody;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * TcslRequestBody 列表的 Gson 类型
 */
class TcslRequestBodyListType extends TypeToken<List<TcslRequestBody>> {
}
