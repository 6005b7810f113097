/*
 * Reasons passed to onMiniCheckupTestFailed when a mini checkup fails.
 */
package com.veepoo.protocol.model.enums

enum class EMiniCheckupTestErrorCode {
  DEVICE_BUSY, LOW_POWER, TEST_COMPLETE_NO_RESULT
}
