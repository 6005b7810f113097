/*
 * Nordic DFU service whose one override makes tapping its progress notification open
 * NotificationActivity.
 */
package com.velrivia.vpdemo.oad.service;

import android.app.Activity;

import com.velrivia.vpdemo.oad.activity.NotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
