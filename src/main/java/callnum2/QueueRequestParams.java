/*
 * Holds the fields of one signed report request; CallNumSigner fills it and QueueReportRequest
 * reads it. Unset fields stay null or 0.
 */
package callnum2;

public class QueueRequestParams {
    private String appId = null;
    private String req = null;
    private String sig = null;
    private long timestamp = 0;


    public String getAppId() {
        return appId;
    }


    public String getReq() {
        return req;
    }

    public String getSig() {
        return sig;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setReq(String req) {
        this.req = req;
    }

    public void setSig(String sig) {
        this.sig = sig;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }


}
