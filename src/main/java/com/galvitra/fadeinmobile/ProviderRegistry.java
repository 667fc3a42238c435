/*
 * Keeps one process-wide registry that creates each storage provider on first request and
 * remembers a last-used path per provider name. getProvider builds the provider with the given
 * activity if it does not exist yet, then pushes the remembered path into it through
 * setCurrentPath. That method in SourceProvider calls setPath on this same instance, so the
 * provider's current path and the stored one stay in step. setPath only stores paths for the four
 * names matched in its switch.
 */
package com.galvitra.fadeinmobile;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;

public class ProviderRegistry {

    private static final ProviderRegistry instance = new ProviderRegistry();

    public static ProviderRegistry getInstance() {
        return instance;
    }

    ProviderRegistry() {
    }

    private SourceProvider deviceStorageSource;
    private SourceProvider dropboxSource;
    private SourceProvider googleDriveSource;
    private SourceProvider oneDriveSource;

    /**
     * Before Android Q this starts at the external storage directory. From Q on it starts as "/",
     * which the first device-storage request replaces with the provider's own root.
     */
    private String deviceStoragePath = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? Environment.getExternalStorageDirectory().getPath() : "/";
    private String dropboxPath = "/";
    private String googleDrivePath = "/";
    private String oneDrivePath = "/";

    /**
     * The activity is used only when a provider is first created; later calls reuse that instance.
     * An unknown name is logged and yields null, so callers must check the result.
     */
    SourceProvider getProvider(Activity activity, String providerName) {
        SourceProvider provider;
        switch (providerName) {
            case "Device Storage":
                if (deviceStorageSource == null) {
                    deviceStorageSource = new DeviceStorageProvider(activity);
                }
                // Any device path equal to "/" is swapped for the provider's root before it is
                // applied, so "/" is never handed to the device provider as its current path.
                if (deviceStoragePath.equals("/")) {
                    deviceStoragePath = deviceStorageSource.getRootPath();
                }
                deviceStorageSource.setCurrentPath(deviceStoragePath);
                provider = deviceStorageSource;
                break;
            case "Dropbox":
                if (dropboxSource == null) {
                    dropboxSource = new DropboxProvider(activity);
                }
                dropboxSource.setCurrentPath(dropboxPath);
                provider = dropboxSource;
                break;
            case "Google Drive":
                if (googleDriveSource == null) {
                    googleDriveSource = new GoogleDriveProvider(activity);
                }
                googleDriveSource.setCurrentPath(googleDrivePath);
                provider = googleDriveSource;
                break;
            case "OneDrive":
                if (oneDriveSource == null) {
                    oneDriveSource = new OneDriveProvider(activity);
                }
                oneDriveSource.setCurrentPath(oneDrivePath);
                provider = oneDriveSource;
                break;
            default:
                Logger.error("SourceServices", "SourceServices.getProvider(): no such provider: " + providerName);
                provider = null;
                break;
        }
        return provider;
    }

    /**
     * Names outside the four cases are ignored and store nothing.
     */
    void setPath(String providerName, String newPath) {
        switch (providerName) {
            case "Device Storage":
                deviceStoragePath = newPath;
                break;
            case "Dropbox":
                dropboxPath = newPath;
                break;
            case "Google Drive":
                googleDrivePath = newPath;
                break;
            case "OneDrive":
                oneDrivePath = newPath;
                break;
            default:
                break;
        }
    }

}
