/*
 * Manages the SDK's local log files as one shared instance: it builds file paths under the app's
 * external files folder, owns the writer thread, and packs logs into zip archives for sharing.
 * Static helpers such as bleWriteLog pass lines through writeLog to the LoggerWriteThread, which
 * looks paths up here by log type, so init must set the paths before anything is written.
 * startMonitor runs init, turns writing on and starts the thread, in that order; stopMonitor stops
 * it. The share methods delete old archives, zip the existing log files and hand the archive to a
 * system share chooser by URI.
 */
package com.inuker.bluetooth.library.log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.inuker.bluetooth.library.utils.BluetoothLog;
import dorbenix.ConvertHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class VPLocalLogger {

    public final static String LOG_ROOT_DIR = "VpSDK";
    public final static String TAG = VPLocalLogger.class.getSimpleName();
    /**
     * Gives a 14-digit stamp from year to second, used in archive names.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
    private LoggerWriteThread loggerWriteThread;
    private String logDirPath = null;
    private String bleWriteFilePath;
    private String bleChangeFilePath;
    private String bleConnectFilePath;
    private String jlWatchLogFilePath;
    private String jlOTALogFilePath;
    /**
     * Off by default; while false, writeLog drops every line without queueing it.
     */
    private boolean isOpenWriteLog = false;


    public static VPLocalLogger getInstance() {
        return HBLoggerHolder.INSTANCE;
    }

    private static class HBLoggerHolder {
        private static final VPLocalLogger INSTANCE = new VPLocalLogger();
    }

    /**
     * Only init sets logDirPath, so this tells whether the paths exist yet.
     */
    private boolean checkInit() {
        return logDirPath != null;
    }

    public static void startMonitor(Context context) {
        getInstance().init(context);
        getInstance().setOpenWriteLog(true);
        getInstance().start();
    }

    public static void stopMonitor() {
        getInstance().stop();
    }

    public void init(Context context) {
        // Log files live in a VpSDK folder under the app's external files directory; each type's
        // file name comes from LogType.
        logDirPath = context.getExternalFilesDir(null) + File.separator + LOG_ROOT_DIR;
        bleWriteFilePath = (logDirPath + File.separator + LogType.BLE_WRITE.getFileName());
        bleChangeFilePath = (logDirPath + File.separator + LogType.BLE_CHANGE.getFileName());
        bleConnectFilePath = (logDirPath + File.separator + LogType.BLE_CONNECT.getFileName());
        // The Watch and OTA folders sit outside VpSDK and end with a separator, which the private
        // shareLogFile relies on when it appends the archive name.
        jlWatchLogFilePath = (context.getExternalFilesDir(null) + File.separator + "logcat" + File.separator);
        jlOTALogFilePath = (context.getExternalFilesDir(null) + File.separator + context.getPackageName() + File.separator + "logcat" + File.separator);
        // A writer thread that is already running is kept, so a second start leaves no thread behind.
        if (loggerWriteThread == null) {
            loggerWriteThread = new LoggerWriteThread();
        }
    }

    public void setOpenWriteLog(boolean isOpenWriteLog) {
        this.isOpenWriteLog = isOpenWriteLog;
    }

    public void start() {
        // Needed after stop, which discards the thread: a Java Thread can be started only once.
        if (loggerWriteThread == null) {
            loggerWriteThread = new LoggerWriteThread();
        }
        // Skipped while the thread already runs, so repeated starts launch nothing new.
        if (!loggerWriteThread.isAlive()) {
            loggerWriteThread.setName("VpSDK-Logger");
            BluetoothLog.d("开始日志写入线程.....");
            loggerWriteThread.start();
        }
    }

    public void stop() {
        if (loggerWriteThread != null) {
            if (loggerWriteThread.isAlive()) {
                loggerWriteThread.stopThread();
            }
            // The thread is dropped even if it was not alive, so the next start builds a new one.
            loggerWriteThread = null;
        }
    }

    public static void bleWriteLog(String log) {
        getInstance().writeLog(LogType.BLE_WRITE, log);
    }

    public static void bleChangeLog(String log) {
        getInstance().writeLog(LogType.BLE_CHANGE, log);
    }

    public static void bleConnectLog(String log) {
        getInstance().writeLog(LogType.BLE_CONNECT, log);
    }

    private void writeLog(LogType type, String log) {
        // Lines are dropped silently unless a thread exists and writing is switched on.
        if (loggerWriteThread != null && isOpenWriteLog) {
            loggerWriteThread.addWriteLogTask(type, log);
        }
    }

    public static void onCharacteristicChanged(byte[] data) {
        // Changed characteristic bytes go to the BLE_CHANGE file as the text
        // ConvertHelper.byte2HexForShow returns.
        bleChangeLog(ConvertHelper.byte2HexForShow(data));
    }

    public String getLogDirPath() {
        return logDirPath;
    }

    public String getBleWriteFilePath() {
        return bleWriteFilePath;
    }

    public String getBleChangeFilePath() {
        return bleChangeFilePath;
    }

    public String getBleConnectFilePath() {
        return bleConnectFilePath;
    }

    public void clearBLEWriteLog() {
        clearLog(LogType.BLE_WRITE);
    }

    public void clearBLEChangeLog() {
        clearLog(LogType.BLE_CHANGE);
    }

    public void clearBLEConnectLog() {
        clearLog(LogType.BLE_CONNECT);
    }

    /**
     * Write and change logs are always cleared; the connection log only when asked.
     */
    public static void clearHBLogger(boolean isNeedClearConnectLog) {
        getInstance().clearBLEChangeLog();
        getInstance().clearBLEWriteLog();
        if (isNeedClearConnectLog) {
            getInstance().clearBLEConnectLog();
        }
    }

    private void clearLog(LogType logType) {
        // Returns without effect when init has not run, the folder is missing, or the file does
        // not exist.
        if (!checkInit()) return;
        String logPath = getFilePathByLogType(logType);
        File dir = new File(logDirPath);
        if (!dir.exists()) return;
        File file = new File(logPath);
        if (!file.exists()) return;
        try {
            // Opening without append truncates the file; println("") then leaves only a line
            // separator, so the file is emptied but not zero length.
            PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(file, false)));
            printWriter.println("");
            printWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getFilePathByLogType(LogType logType) {
        switch (logType) {
            case BLE_WRITE:
                return getBleWriteFilePath();

            case BLE_CHANGE:
                return getBleChangeFilePath();
            case BLE_CONNECT:
                return getBleConnectFilePath();
        }
        // Any other type gets an empty path.
        return "";
    }

    /**
     * 分享日志文件
     */
    public void shareLogFile(Activity activity, String authority) {
        // 首先先删除以前的压缩包日志，
        File logDir = new File(logDirPath);
        // Every file whose name contains ".zip" in the log folder is removed, so only the newest
        // archive remains there.
        if (logDir.exists()) {
            File[] files = logDir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    String name = file.getName();
                    if (name.contains(".zip")) {
                        file.delete();
                    }
                }
            }
        }
        //把FileList写到String[]数组中
        ArrayList<String> filePaths = new ArrayList<>();
        // Only files that exist are packed, in the order write, change, connect.
        File bleWriteFile = new File(bleWriteFilePath);
        if (bleWriteFile.exists()) {
            filePaths.add(bleWriteFilePath);
        }
        File bleChangeFile = new File(bleChangeFilePath);
        if (bleChangeFile.exists()) {
            filePaths.add(bleChangeFilePath);
        }
        File bleConnect = new File(bleConnectFilePath);
        if (bleConnect.exists()) {
            filePaths.add(bleConnectFilePath);
        }
        // Nothing to pack means no archive and no chooser.
        if (filePaths.isEmpty()) {
            return;
        }
        String[] zipFileStr = new String[filePaths.size()];
        for (int i = 0; i < filePaths.size(); i++) {
            zipFileStr[i] = filePaths.get(i);
        }
        // The archive sits in the log folder, where the next share deletes it, as "log_" followed
        // by a yyyyMMddHHmmss stamp and ".zip". Two shares in the same second reuse the name and
        // overwrite it.
        String zipFileName = logDirPath + File.separator + "log_" + getSystemTimeSimple() + ".zip";
        BluetoothLog.i("zipFileName：" + zipFileName);
        zip(zipFileStr, zipFileName);
        File zipFile = new File(zipFileName);
        // zip prints its exceptions instead of throwing them, so the archive's existence is
        // checked before sharing.
        if (!zipFile.exists()) {
            return;
        }
        // The URI comes from getUri, so on Android N and later the authority must name a
        // FileProvider whose paths cover this folder.
        Uri uri = getUri(activity, zipFileName, authority);
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);
        share_intent.setType("application/zip");
        share_intent.putExtra(Intent.EXTRA_STREAM, uri);
        activity.startActivity(Intent.createChooser(share_intent, "分享提醒日志"));
    }

    public void shareJLOTALog(Activity activity, String authority) {
        // Packs the .txt files in the OTA folder whose path init sets, so init must run first.
        shareLogFile(activity, jlOTALogFilePath, "OTA", authority);
    }

    public void shareJLWatchLog(Activity activity, String authority) {
        shareLogFile(activity, jlWatchLogFilePath, "Watch", authority);
    }

    /**
     * Scans one folder: old archives are deleted in the same pass that collects every .txt file,
     * so an archive is never packed into a new one.
     */
    private void shareLogFile(Activity activity, String logFileDirPath, String zipSuffix, String authority) {
        File logDir = new File(logFileDirPath);
        if (logDir.exists()) {
            File[] files = logDir.listFiles();
            ArrayList<String> filePaths = new ArrayList<>();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    String name = file.getName();
                    if (name.contains(".zip")) {
                        file.delete();
                    }
                    if (name.endsWith(".txt") && !filePaths.contains(file.getAbsolutePath())) {
                        filePaths.add(file.getAbsolutePath());
                    }
                }
            }
            if (filePaths.isEmpty()) {
                return;
            }
            String[] zipFileStr = new String[filePaths.size()];
            for (int i = 0; i < filePaths.size(); i++) {
                zipFileStr[i] = filePaths.get(i);
            }
            // The folder path ends with a separator, so for OTA the archive is the folder plus
            // "OTA_", the 14-digit stamp and ".zip", placed inside that folder where the next
            // share deletes it.
            String zipFileName = logFileDirPath + zipSuffix + "_" + VPLocalLogger.getSystemTimeSimple() + ".zip";
            BluetoothLog.i("zipFileName：" + zipFileName);
            zip(zipFileStr, zipFileName);
            File zipFile = new File(zipFileName);
            if (!zipFile.exists()) {
                return;
            }
            Uri uri = getUri(activity, zipFileName, authority);
            Intent share_intent = new Intent();
            share_intent.setAction(Intent.ACTION_SEND);
            share_intent.setType("application/zip");
            share_intent.putExtra(Intent.EXTRA_STREAM, uri);
            activity.startActivity(Intent.createChooser(share_intent, "分享提醒日志"));
        } else {
            // Only a missing folder is logged; a folder with no .txt files returns quietly.
            BluetoothLog.e(logFileDirPath + ": 没有日志文件");
        }
    }

    /**
     * 把多个文件压缩成一个zip包
     *
     * @param _files   要压缩的文件的路径
     * @param _zipFile 压缩完成后的zip包的文件路径
     */
    public void zip(String[] _files, String _zipFile) {
        try {
            // Creates the target archive, or overwrites one of the same name.
            FileOutputStream dest = new FileOutputStream(_zipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte[] data = new byte[1024];
            // Each file is copied in 1024-byte chunks into its own entry.
            for (String file : _files) {
                FileInputStream fi = new FileInputStream(file);
                BufferedInputStream origin = new BufferedInputStream(fi, 1024);
                // 压缩包内的条目只用文件名，不带目录
                ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, 1024)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            // Closing finishes the archive by writing its central directory.
            out.close();
        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    private Uri getUri(Context context, String filePath, String authority) {
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(context, authority,
                    new File(filePath));
        } else {
            fileUri = Uri.fromFile(new File(filePath));
        }
        return fileUri;
    }

    public static String getSystemTimeSimple() {
        return sdf.format(new Date());
    }
}
