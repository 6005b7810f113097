/*
 * One heart reading; because this is a plain class, two readings are equal only when they are the
 * same object.
 */
package com.veepoo.protocol.model.datas

/** heartStatus 0 is a normal reading. */
class HeartData(val heartStatus: Int, val data: Int) {
  override fun toString() = "HeartData{heartStatus=$heartStatus, data=$data}"
}
