/*
 * Lombok data bean carrying code, sn, merchantNo and the authedOrgIds list.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote.to;

import lombok.Data;

import java.util.List;

@Data
public class AppAuthReq {
    private int code;
    private String sn;
    private String merchantNo;
    private List<Integer> authedOrgIds;
}
