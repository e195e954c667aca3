package com.dorsazo.callnum.pelvatix.core;

import com.google.gson.reflect.TypeToken;
import com.dorsazo.callnum.hukupos.bean.CBDMenuData;

import java.util.List;

/**
 * 自定义list结构
 */
class CbdMenuDataListType extends TypeToken<List<CBDMenuData>> {

}
