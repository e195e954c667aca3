package com.sankuai.ng.common.network.event;

import com.sankuai.ng.rxbus.IRxEvent;

/**
 * 服务端返回:7039
 */
public class ShortCountSwitchOffEvent implements IRxEvent {
}
