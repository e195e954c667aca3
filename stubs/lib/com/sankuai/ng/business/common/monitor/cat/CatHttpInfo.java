// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.business.common.monitor.cat;

/** One monitoring record: a url-like command, its codes, timing and extra JSON. */
public class CatHttpInfo {
    private String url;
    private int statusCode;
    private int httpCode;
    private int responseTime;
    private String extraData;
    private int networkType;
    private long time;
    private int tunnel;
    private int requestSize;
    private int responseSize;

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setTunnel(int tunnel) {
        this.tunnel = tunnel;
    }

    public void setRequestSize(int requestSize) {
        this.requestSize = requestSize;
    }

    public void setResponseSize(int responseSize) {
        this.responseSize = responseSize;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public void setResponseTime(int responseTime) {
        this.responseTime = responseTime;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    @Override
    public String toString() {
        return url + " status=" + statusCode + " http=" + httpCode + " time=" + responseTime + " " + extraData + " net=" + networkType + " at=" + time + " tunnel=" + tunnel
                + " req=" + requestSize + " resp=" + responseSize;
    }
}
