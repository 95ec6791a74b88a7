/*
 * Mutable pair of an int product type and an int request status, used as the element type of the
 * shared static status list in Base, with a getter and setter for each value.
 */
package com.vellenia.ledcontrol.base;

public class RequestPermissionStatus {
    private int productType;
    private int reqStatus;

    public RequestPermissionStatus(int productType, int status) {
        this.productType = productType;
        this.reqStatus = status;
    }

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public int getReqStatus() {
        return reqStatus;
    }

    public void setReqStatus(int reqStatus) {
        this.reqStatus = reqStatus;
    }
}
