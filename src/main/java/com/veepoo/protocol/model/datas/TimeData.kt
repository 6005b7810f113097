/*
 * Date and time in the default time zone, backed by Calendar; it can be set from epoch seconds or
 * from the clock, and converted back to epoch seconds or to text.
 */
package com.veepoo.protocol.model.datas

import java.util.Calendar

/** A local date and time, to the second. */
class TimeData() {
  var year = 0
  var month = 0
  var day = 0
  var hour = 0
  var minute = 0
  var second = 0

  /**
   * Takes seconds and converts them to milliseconds, so 1700000000 becomes 1700000000000 ms.
   */
  constructor(timestampSeconds: Long) : this() {
    setTime(timestampSeconds * 1000)
  }

  fun setCurrentTime() = setTime(System.currentTimeMillis())

  private fun setTime(millis: Long) {
    val calendar = Calendar.getInstance().apply { timeInMillis = millis }
    year = calendar.get(Calendar.YEAR)
    // Calendar months count from 0, so January is stored here as 1.
    month = calendar.get(Calendar.MONTH) + 1
    day = calendar.get(Calendar.DAY_OF_MONTH)
    hour = calendar.get(Calendar.HOUR_OF_DAY)
    minute = calendar.get(Calendar.MINUTE)
    second = calendar.get(Calendar.SECOND)
  }

  /**
   * Rebuilds the time through Calendar.set, which keeps the current millisecond field; dividing by
   * 1000 drops it. month - 1 undoes the shift made in setTime.
   */
  val timestampSeconds: Int
    get() = (Calendar.getInstance().apply { set(year, month - 1, day, hour, minute, second) }.timeInMillis / 1000).toInt()

  fun toFullDateTimeString() = "%04d-%02d-%02d %02d:%02d:%02d".format(year, month, day, hour, minute, second)
}
