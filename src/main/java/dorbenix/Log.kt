package dorbenix

// These only build the message; it is not written anywhere.
fun String.logVerbose(log: String?) { "$this${log ?: ""}" }

/**
 * A null log appends nothing, so only the receiver text remains.
 */
fun String.logDebug(log: String?) { "$this${log ?: ""}" }

fun String.logError(log: String?) { "$this${log ?: ""}" }
