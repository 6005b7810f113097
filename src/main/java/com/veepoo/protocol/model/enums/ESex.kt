/*
 * The wearer's sex, as held in PersonInfoData.
 */
package com.veepoo.protocol.model.enums

enum class ESex {
  MAN, WOMEN
}
