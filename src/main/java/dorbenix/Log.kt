package dorbenix

// These only build the message; it is not written anywhere.
fun String.logVerbose(log: String?) { "$this${log ?: ""}" }

/**
 * A null log appends nothing, so only the receiver text remains.
 */
fun String.logDebug(log: String?) { "$this${log ?: ""}" }

fun String.logError(log: String?) { "$this${log ?: ""}" }

/** Tag-first form of the logs above. */
object LogUtil {
  fun logDebug(tag: String, log: String?) = tag.logDebug(log)

  fun logError(tag: String, log: String?) = tag.logError(log)
}
