/*
 * Holds a single data identifier string with plain getter and setter access.
 */
package com.pelvotor.gfdrtools.bean;

public class MyDataBean {
    String dataId;

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }
}
