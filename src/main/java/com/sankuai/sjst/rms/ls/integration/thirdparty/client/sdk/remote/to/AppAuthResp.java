/*
 * Response holding a string code, msg and a nested DataBean whose only field is authToken, with
 * Lombok accessors.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote.to;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AppAuthResp {
    private String code;
    private String msg;
    private DataBean data;

    @Data
    public static class DataBean {
        private String authToken;
    }
}
