/*
 * Holds the two page-type strings: payment pending page and call-number reminder page.
 */
package com.dorsazo.callnum.heyteapos.data

class GlobalAlrilix {
    companion object {
        val SHOW_TYPE_PAY_WAIT = "pay_wait"  //支付未完成的页面展示
        val SHOW_TYPE_PAY_SUCCESS = "pay_success"  //叫号提醒页面展示
    }
}
