/*
 * Serializable holder that pairs a heart status string with a data string; both fields are
 * package-private, set by the two-argument constructor or setters, and stay null after the
 * no-argument constructor.
 */
package com.velrivia.vpdemo.bean;

import java.io.Serializable;

public class HeartRate implements Serializable {
    public HeartRate() {
    }
    public HeartRate(String heartStatus, String data) {
        this.heartStatus = heartStatus;
        this.data = data;
    }
    String heartStatus;
    String data;

    public String getHeartStatus() {
        return heartStatus;
    }

    public void setHeartStatus(String heartStatus) {
        this.heartStatus = heartStatus;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
