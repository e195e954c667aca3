/*
 * Bus event holding an optional message for display; the no-argument constructor leaves
 * getShowMessage returning null.
 */
package com.sankuai.ng.common.network.event;

import com.sankuai.ng.rxbus.IRxEvent;

/**
 * 登录事件.
 *
 */
public class LoginFailedEvent implements IRxEvent {
    private String mShowMessage;

    public LoginFailedEvent() {
    }

    public String getShowMessage() {
        return mShowMessage;
    }

    public LoginFailedEvent(String showMessage) {
        mShowMessage = showMessage;
    }
}
