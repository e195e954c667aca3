/*
 * Response holding code, msg and a DataBean that wraps a list of Resource entries, each with one
 * orgId; getOrgIds flattens this nesting into a plain list.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote.to;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
@AllArgsConstructor
public class DevelopAuthResResp {
    private String code;
    private String msg;
    private DataBean data;

    @Data
    public static class DataBean {
        private List<Resource> resources;
    }

    @Data
    public static class Resource {
        private Integer orgId;
    }

    /**
     * Returns a new list even when data or resources is null or empty; null orgIds are copied
     * through, so resources [3, null] give [3, null].
     */
    public List<Integer> getOrgIds() {
        if (this.data == null || this.data.getResources() == null || this.data.getResources().isEmpty()) {
            return new ArrayList<>();
        }
        List<Integer> res = new ArrayList<>();
        for (Resource resource : this.data.getResources()) {
            res.add(resource.getOrgId());
        }
        return res;
    }

}
