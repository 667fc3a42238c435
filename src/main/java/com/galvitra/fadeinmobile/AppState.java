package com.galvitra.fadeinmobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.galvitra.fadeinmobilefree.R;

import config.BuildFlags;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide singleton. loadSettings must run before the name or directory fields are read,
 * since they start out null.
 */
public class AppState {
    static AppState instance = null;

    /**
     * Synchronized so that concurrent first calls share one instance. The fields themselves are
     * not guarded.
     */
    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /** Whether the full version of the app is being used. */
    Boolean isPremium;
    /** Whether the free demo version of the app is being used. */
    Boolean isDemo;

    /** Title of the app. */
    String appName;

    /** Full title of the app. */
    String appFullName;

    /** Version number of the app. */
    String version;

    /** The version of the Android platform. */
    double androidVersion;

    /** Whether device screen is tablet-sized. */
    boolean isLargeScreen;

    /** Major version number. */
    int majorVersion;
    /** Minor version number. */
    int minorVersion;
    /** Patch version number. */
    int patchVersion;
    /** Build number.*/
    int buildNumber;

    /** Version code (major version * 10 + minor version). */
    int versionCode;

    /** Root app directory for app files. */
    String appDir;

    /** App directory for data. */
    String dataDir;
    /** App directory for files. */
    String filesDir;
    /** App directory for error-recovery files. */
    String recoveryDir;
    /** App directory for temporary files. */
    String tempDir;
    /** App directory for work files. */
    String workDir;

    /** External app directory for files. */
    String externalDir;

    /** Pending document items. */
    CopyOnWriteArrayList<DocumentItem> pendingItems;

    /** The current document item. */
    DocumentItem currentItem;

    final String fileExtension = ".fadein";

    /** Whether diagnostic listings go to the log. Nothing sets it. */
    boolean diagnostics = false;

    /** Timeout in seconds. */
    int timeoutSeconds = 30;

    void loadSettings(Context context) {

        appName = context.getString(R.string.app_name);
        appFullName = context.getString(R.string.app_fullname);
        isPremium = BuildFlags.premium;
        isDemo = context.getResources().getBoolean(R.bool.is_demo);

        // Expects shared storage to be available, because getExternalFilesDir returns null when it
        // is not.
        externalDir = context.getExternalFilesDir("").getPath();

        String releaseString = Build.VERSION.RELEASE;
        int apiLevel = Build.VERSION.SDK_INT;
        // Maps the API level to a platform release number. For example, API 20 and 21 both give
        // 5.0, API 25 gives 7.1, and anything above 28 gives 10.0.
        if (apiLevel <= 15) androidVersion = 4.0;
        else if (apiLevel <= 16)  androidVersion = 4.1;
        else if (apiLevel <= 17) androidVersion = 4.2;
        else if (apiLevel <= 18) androidVersion = 4.3;
        else if (apiLevel <= 19) androidVersion = 4.4;
        else if (apiLevel <= 21) androidVersion = 5.0;
        else if (apiLevel <= 22) androidVersion = 5.1;
        else if (apiLevel <= 23) androidVersion = 6.0;
        else if (apiLevel <= 24) androidVersion = 7.0;
        else if (apiLevel <= 25) androidVersion = 7.1;
        else if (apiLevel <= 26) androidVersion = 8.0;
        else if (apiLevel <= 27) androidVersion = 8.1;
        else if (apiLevel <= 28) androidVersion = 9.0;
        else androidVersion = 10.0;

        isLargeScreen = DocumentUtil.isTablet(context);

        version = "4.0.12";
        Logger.info("Global", "version = " + version);

        // With three fields the last one is stored as buildNumber and patchVersion stays 0. For
        // example, "4.0.12" gives major 4, minor 0, build 12. A non-numeric field throws
        // NumberFormatException.
        String[] versionFields = version.split("\\.");
        if (versionFields.length == 3) {
            majorVersion = Integer.parseInt(versionFields[0]);
            minorVersion = Integer.parseInt(versionFields[1]);
            buildNumber = Integer.parseInt(versionFields[2]);
            // Example: 4 * 10 + 0 = 40. The minor version must stay below 10, or codes overlap;
            // 3.10 and 4.0 would both give 40.
            versionCode = majorVersion * 10 + minorVersion;
            Logger.info("Global", "majorVersion = " + majorVersion);
            Logger.info("Global", "minorVersion = " + minorVersion);
            Logger.info("Global", "buildnum = " + buildNumber);
        } else if (versionFields.length == 4) {
            majorVersion = Integer.parseInt(versionFields[0]);
            minorVersion = Integer.parseInt(versionFields[1]);
            patchVersion = Integer.parseInt(versionFields[2]);
            buildNumber = Integer.parseInt(versionFields[3]);
            versionCode = majorVersion * 10 + minorVersion;
            Logger.info("Global", "majorVersion = " + majorVersion);
            Logger.info("Global", "minorVersion = " + minorVersion);
            Logger.info("Global", "patchVersion = " + patchVersion);
            Logger.info("Global", "buildnum = " + buildNumber);
        } else {
            Logger.error("Global", "Unable to retrieve version");
        }

        // Initialize app directories.
        appDir = new File(Environment.getExternalStorageDirectory().getPath(), "com.galvitra.fadeinmobilefree.provider").getPath();
        // The external-storage path is kept only when the package lookup fails. Otherwise appDir
        // becomes the app's own data directory.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            appDir = info.applicationInfo.dataDir;
            Logger.debug("Global", "appDir = " + appDir);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Global", "onCreate(): NameNotFoundException");
        }
        // Each subdirectory is created if absent, and its path is recorded even if creation fails.
        // "data" uses mkdir, which needs appDir to exist already.
        File dataFile = new File(appDir, "data");
        if (!dataFile.exists()) {
            dataFile.mkdir();
        }
        dataDir = dataFile.getPath();
        Logger.debug("Global", "dataDir = " + dataDir);
        File fileFiles = new File(appDir, "files");
        if (!fileFiles.exists()) {
            fileFiles.mkdirs();
        }
        filesDir = fileFiles.getPath();
        Logger.debug("Global", "filesDir = " + filesDir);
        File recoveryFile = new File(appDir, "recovery");
        if (!recoveryFile.exists()) {
            recoveryFile.mkdirs();
        }
        recoveryDir = recoveryFile.getPath();
        Logger.debug("Global", "recoveryDir = " + recoveryDir);
        File tempFile = new File(appDir, "temp");
        if (!tempFile.exists()) {
            tempFile.mkdirs();
        }
        tempDir = tempFile.getPath();
        Logger.debug("Global", "tempDir = " + tempDir);
        File workFile = new File(appDir, "work");
        if (!workFile.exists()) {
            workFile.mkdirs();
        }
        // FontCache resolves "fonts/<name>.ttf" against this directory.
        workDir = workFile.getPath();
        Logger.debug("Global", "workDir = " + workDir);

    }

}
