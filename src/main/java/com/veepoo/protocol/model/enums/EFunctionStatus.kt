/*
 * Whether the watch supports a function, as used in FunctionDeviceSupportData.
 */
package com.veepoo.protocol.model.enums

enum class EFunctionStatus {
  SUPPORT, UNSUPPORT
}
