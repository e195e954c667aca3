package com.dorsazo.callnum.pelvatix.core;

import com.google.gson.reflect.TypeToken;
import com.dorsazo.callnum.core.MenuData;

import java.util.List;

/**
 * 自定义list结构
 */
class MenuDataListType extends TypeToken<List<MenuData>> {

}
