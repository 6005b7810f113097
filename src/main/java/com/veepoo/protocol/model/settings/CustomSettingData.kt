package com.veepoo.protocol.model.settings

/** Settings the watch reports after the password check. */
data class CustomSettingData(val is24Hour: Boolean)
