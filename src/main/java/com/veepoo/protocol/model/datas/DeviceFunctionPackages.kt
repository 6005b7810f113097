/*
 * Five classes with no members, one per function package report callback.
 */
package com.veepoo.protocol.model.datas

// Function packages a watch may report beside its function support data; this watch family
// reports none of them.
class DeviceFunctionPackage1

class DeviceFunctionPackage2

class DeviceFunctionPackage3

class DeviceFunctionPackage4

class DeviceFunctionPackage5
