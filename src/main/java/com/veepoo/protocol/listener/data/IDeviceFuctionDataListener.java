/*
 * Receives what the watch says it supports: the function support data, and five function package
 * reports.
 */
package com.veepoo.protocol.listener.data;

import com.veepoo.protocol.model.datas.DeviceFunctionPackage1;
import com.veepoo.protocol.model.datas.DeviceFunctionPackage2;
import com.veepoo.protocol.model.datas.DeviceFunctionPackage3;
import com.veepoo.protocol.model.datas.DeviceFunctionPackage4;
import com.veepoo.protocol.model.datas.DeviceFunctionPackage5;
import com.veepoo.protocol.model.datas.FunctionDeviceSupportData;

public interface IDeviceFuctionDataListener {
    /**
     * FunctionDeviceSupportData carries two support flags and four integers, among them two
     * message lengths.
     */
    void onFunctionSupportDataChange(FunctionDeviceSupportData functionSupport);

    /**
     * DeviceFunctionPackage1 to 5 declare no members, so these five callbacks pass nothing beyond
     * the fact that a report arrived.
     */
    void onDeviceFunctionPackage1Report(DeviceFunctionPackage1 deviceFunctionSupportPackage1);

    void onDeviceFunctionPackage2Report(DeviceFunctionPackage2 deviceFunctionSupportPackage2);

    void onDeviceFunctionPackage3Report(DeviceFunctionPackage3 deviceFunctionSupportPackage3);

    void onDeviceFunctionPackage4Report(DeviceFunctionPackage4 deviceFunctionSupportPackage4);

    void onDeviceFunctionPackage5Report(DeviceFunctionPackage5 deviceFunctionSupportPackage5);
}
