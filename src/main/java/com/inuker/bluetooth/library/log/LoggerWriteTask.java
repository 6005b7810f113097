/*
 * Immutable pair of a log kind, which picks the target file, and the text to append there.
 */
package com.inuker.bluetooth.library.log;

/**
 * One log line waiting to be written.
 */
public class LoggerWriteTask {
    private final LogType logType;
    private final String log;

    public LoggerWriteTask(LogType logType, String log) {
        this.logType = logType;
        this.log = log;
    }

    public LogType getLogType() {
        return logType;
    }

    public String getLog() {
        return log;
    }
}
