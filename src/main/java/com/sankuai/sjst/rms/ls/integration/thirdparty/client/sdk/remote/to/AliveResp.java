/*
 * Plain response holding a numeric code and message, with Lombok accessors and an all-fields
 * constructor.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote.to;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AliveResp {
    private int code;
    private String message;
}
