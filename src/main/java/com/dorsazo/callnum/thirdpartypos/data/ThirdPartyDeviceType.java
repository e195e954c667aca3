/*
 * Offers four fixed device-type key strings through one shared instance. The constants are
 * private, so the getters are the only way to read them.
 */
package com.dorsazo.callnum.thirdpartypos.data;

public final class ThirdPartyDeviceType {

    /**
     * Eager singleton: the private constructor below keeps any other instance from being made
     * outside this class.
     */
    public static final ThirdPartyDeviceType INSTANCE = new ThirdPartyDeviceType();
    private static final String THIRD_PARTY_DEVICE_TYPE_MENU = "third_party_device_type_menu";
    private static final String THIRD_PARTY_DEVICE_TYPE_ORDER = "third_party_device_type_order";
    private static final String THIRD_PARTY_DEVICE_TYPE_CALL = "third_party_device_type_call";
    private static final String THIRD_PARTY_DEVICE_TYPE_ALL = "third_party_device_type_all";

    private ThirdPartyDeviceType() { }

    public final String getTHIRD_PARTY_DEVICE_TYPE_ALL() {
        return THIRD_PARTY_DEVICE_TYPE_ALL;
    }

    public final String getTHIRD_PARTY_DEVICE_TYPE_CALL() {
        return THIRD_PARTY_DEVICE_TYPE_CALL;
    }

    public final String getTHIRD_PARTY_DEVICE_TYPE_MENU() {
        return THIRD_PARTY_DEVICE_TYPE_MENU;
    }

    public final String getTHIRD_PARTY_DEVICE_TYPE_ORDER() {
        return THIRD_PARTY_DEVICE_TYPE_ORDER;
    }
}
