/*
 * Serializable holder for one Integer progress value and four strings. The five-argument
 * constructor sets all of them in one call, and the setters change them one at a time. No value is
 * checked or converted, so each getter returns exactly what was stored.
 */
package com.velrivia.vpdemo.bean;

import java.io.Serializable;

public class TemperatureBean implements Serializable {
    public TemperatureBean() {
    }

    public TemperatureBean(Integer progress, String tempture, String deviceState, String temptureBase, String oprate) {
        this.progress = progress;
        this.tempture = tempture;
        this.deviceState = deviceState;
        this.temptureBase = temptureBase;
        this.oprate = oprate;
    }

    /**
     * These fields are package-private and are left null by the no-argument constructor, so
     * getProgress can return null, and a caller that unboxes it to int would then throw
     * NullPointerException.
     */
    Integer progress;
    String tempture;
    String deviceState;
    String temptureBase;
    String oprate;

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public String getTempture() {
        return tempture;
    }

    public void setTempture(String tempture) {
        this.tempture = tempture;
    }

    public String getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(String deviceState) {
        this.deviceState = deviceState;
    }

    public String getTemptureBase() {
        return temptureBase;
    }

    public void setTemptureBase(String temptureBase) {
        this.temptureBase = temptureBase;
    }

    public String getOprate() {
        return oprate;
    }

    public void setOprate(String oprate) {
        this.oprate = oprate;
    }
}
