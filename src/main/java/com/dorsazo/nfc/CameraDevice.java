/*
 * Immutable record of one camera entry, fixed at construction and readable only inside its package
 * through getters for the two USB ids and the model.
 */
package com.dorsazo.nfc;

/**
 * One USB camera model from assets camera.json (vendorId, productId, model, deviceType).
 */
class CameraDevice {

    private final int vendorId;
    private final int productId;
    private final String model;
    private final String deviceType;

    CameraDevice(int vendorId, int productId, String model, String deviceType) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.model = model;
        this.deviceType = deviceType;
    }

    int getVendorId() {
        return vendorId;
    }

    int getProductId() {
        return productId;
    }

    String getModel() {
        return model;
    }
}
