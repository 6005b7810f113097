/*
 * Writes log lines to files on one background thread fed by a producer–consumer queue.
 * addWriteLogTask puts tasks on an unbounded queue only while the thread is started; run holds the
 * queue's monitor, waits on it when the queue is empty, and producers notify it only when
 * isThreadWaiting says it is waiting. Each task is peeked, appended with a timestamp to the file
 * VPLocalLogger maps its type to, and removed after success or its third failure. start must come
 * before adding tasks; after stopThread the loop ends and queued tasks are discarded.
 */
package com.inuker.bluetooth.library.log;

import android.os.SystemClock;

import com.inuker.bluetooth.library.utils.BluetoothLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class LoggerWriteThread extends Thread {
    /**
     * Timestamps are the date, the time, then "||" and the milliseconds, written at the start of
     * each line.
     */
    static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss||SSS", Locale.CHINA);
    private final LinkedBlockingQueue<LoggerWriteTask> mQueue = new LinkedBlockingQueue<>();

    /**
     * Gates both queueing and the run loop: tasks are refused before start() and after
     * stopThread().
     */
    private volatile boolean isStartWrite = false;
    private volatile boolean isThreadWaiting = false;
    private LoggerWriteTask currentLog = null;

    private volatile int retryNum = 0;

    /**
     * 往日志写入队列中添加日志
     *
     * @param logType 日志类型
     * @param log     日志内容
     */
    public void addWriteLogTask(LogType logType, String log) {
        LoggerWriteTask task = new LoggerWriteTask(logType, log);
        boolean ret = addWriteTask(task);
        if (!ret) {
            BluetoothLog.e("---------------日志任务添加失败---------------");
        }
    }

    private boolean addWriteTask(LoggerWriteTask loggerWriteTask) {
        boolean ret = false;
        // A refused task returns false, which addWriteLogTask reports as a failed add.
        if (isStartWrite) {
            try {
                // The queue is unbounded, so put never waits for space.
                mQueue.put(loggerWriteTask);
                ret = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The flag is cleared before notifying, so later producers skip the monitor. Entering
            // the monitor blocks until the run loop is inside wait(), which releases it.
            if (ret && isThreadWaiting) {
                isThreadWaiting = false;
                synchronized (mQueue) {
                    mQueue.notify();
                }
            }
        }
        return ret;
    }

    @Override
    public synchronized void start() {
        // Set before the thread starts so run's loop condition already holds on its first check.
        isStartWrite = true;
        super.start();
    }

    public synchronized void stopThread() {
        isStartWrite = false;
        // The interrupt breaks mQueue.wait(); run catches it, sees the cleared flag and leaves the
        // loop.
        interrupt();
    }

    @Override
    public void run() {
        synchronized (mQueue) {
            while (isStartWrite) {
                // Raised before the empty check, so a log queued between the check and wait()
                // still notifies: its producer waits for this monitor until wait() releases it.
                isThreadWaiting = true;
                if (mQueue.isEmpty()) {
                    isThreadWaiting = true;
                    BluetoothLog.e("日志队列为空，等待新的日志");
                    try {
                        mQueue.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                isThreadWaiting = false;
                // peek rather than poll keeps a failed task at the head so the same line is
                // retried.
                LoggerWriteTask task = mQueue.peek();
                currentLog = task;
                if (task == null) continue;

                boolean ret = writeLog(task);

                // retryNum counts consecutive failures. The first two pause 20 ms, and the third
                // drops the task, so a file that cannot be written does not hold up the queue.
                if (!ret) {
                    retryNum++;
                    if (retryNum < 3) {
                        SystemClock.sleep(20);
                    } else {
                        retryNum = 0;
                        mQueue.poll();
                    }
                } else {
                    retryNum = 0;
                    mQueue.poll();
                }
            }
        }
        // Reached only after stop: tasks still queued are dropped and both flags reset.
        isThreadWaiting = false;
        isStartWrite = false;
        mQueue.clear();
    }

    private boolean writeLog(LoggerWriteTask task) {
        BluetoothLog.d(task.getLog());
        boolean ret = true;

        /*
         *每次写入连接日志的时候就检查是否超过最大值了，没有超过就不会清除日志。
         */
        if (task.getLogType() == LogType.BLE_CONNECT) {
            // Size is checked before appending, so an oversize connection log is deleted and this
            // line starts a new file.
            checkConnectLog();
        }

        File dir = new File(VPLocalLogger.getInstance().getLogDirPath());
        if (!dir.exists()) {
            boolean mkRet = dir.mkdirs();
            BluetoothLog.e("创建日志文件夹：" + mkRet);
        }
        File file = new File(VPLocalLogger.getInstance().getFilePathByLogType(task.getLogType()));
        try {
            long current = System.currentTimeMillis();
            String time = sdf.format(new Date(current));

            // Append mode creates the file if needed; the file is opened and closed for each line,
            // and any exception becomes a false result that drives the retry.
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
            // Each line is the timestamp, ":-->", then the log text.
            String timeLog = time + ":-->" + task.getLog();
            pw.println(timeLog);
            pw.close();
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    private void checkConnectLog() {
        File file = new File(VPLocalLogger.getInstance().getBleConnectFilePath());
        // 5 * 1024 * 1024 is 5,242,880 bytes. length() is 0 for a missing file, so nothing is
        // deleted then.
        if (file.length() > 5 * 1024 * 1024) {
            boolean ret=file.delete();
            BluetoothLog.e("---------------蓝牙连接日志超过5M->删除--------------- ret:"+ret);
        }
    }
}
