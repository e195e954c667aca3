/*
 * Lombok @Data holder pairing a merchant number with its auth token.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.domain;

import lombok.Data;

@Data
public class Config {
    private String merchantNo;
    private String authToken;
}
