/*
 * Kinds of ECG data: all, manually started, or automatic.
 */
package com.veepoo.protocol.model.enums

enum class EEcgDataType {
  ALL, MANUALLY, AUTO
}
