/*
 * Bundles the four values a signed open-API request needs. QMCallListOpenApi puts openID and
 * grantCode into the request envelope and storeCode into params as shopCode. openKey goes only
 * into the token, never into the request itself.
 */
package com.dorsazo.callnum.qimai.bean;

import java.util.Objects;

/**
 * QiMai open-API config of one store: the partner app id is the openId, the app key the openKey,
 * the root store id the grantCode, and the entityid the shop code. Cached as JSON in prefs.
 */
public class QiMaiBodyData {
    /**
     * A shared instance with all four fields empty. Because equals compares fields, any other
     * config holding the same four values equals it too.
     */
    public static final QiMaiBodyData EMPTY = new QiMaiBodyData("", "", "", "");

    public String openID;
    public String openKey;
    public String grantCode;
    public String storeCode;

    public QiMaiBodyData(String appId, String appKey, String rootStoreId, String entityId) {
        this.openID = appId;
        this.openKey = appKey;
        this.grantCode = rootStoreId;
        this.storeCode = entityId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QiMaiBodyData)) return false;
        QiMaiBodyData that = (QiMaiBodyData) o;
        // Objects.equals lets a null field equal a null field, so partly filled configs still
        // compare without failing.
        return Objects.equals(openID, that.openID) && Objects.equals(openKey, that.openKey)
                && Objects.equals(grantCode, that.grantCode) && Objects.equals(storeCode, that.storeCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(openID, openKey, grantCode, storeCode);
    }

    @Override
    public String toString() {
        // openKey is left out of the text, so logging the object does not print it.
        return "QiMaiBodyData{openID=" + openID + ", grantCode=" + grantCode + ", storeCode=" + storeCode + "}";
    }
}
