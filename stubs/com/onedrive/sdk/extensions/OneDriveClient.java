package com.onedrive.sdk.extensions;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.onedrive.sdk.authentication.IAccountInfo;
import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Stand-in for the OneDrive SDK's OneDriveClient (stubs/): the drive is the folder
 * standin.StandInFolder.get("onedrive"). Signing in grants a local account at once, whose token is
 * kept in standin.StandInFolder.get("onedrive.auth") until logout, and answers on the main thread.
 * Requests answer on another thread once the calling thread waits for the answer or ends.
 */
public class OneDriveClient implements IOneDriveClient {
    static File root() {
        return standin.StandInFolder.get("onedrive");
    }

    private static File tokenFile() {
        return new File(standin.StandInFolder.get("onedrive.auth"), "token");
    }

    public IAuthenticator getAuthenticator() {
        return new IAuthenticator() {
            @Override
            public IAccountInfo getAccountInfo() {
                try {
                    final String token = new String(Files.readAllBytes(tokenFile().toPath()), StandardCharsets.UTF_8);
                    return () -> token;
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            public void logout() {
                tokenFile().delete();
            }
        };
    }

    public DriveRequestBuilder getDrive() {
        return new DriveRequestBuilder();
    }

    /** Runs the answer on its own thread once the calling thread waits (on its lock) or ends. */
    static void later(final Runnable answer) {
        final Thread caller = Thread.currentThread();
        new Thread(() -> {
            while (caller.getState() == Thread.State.RUNNABLE || caller.getState() == Thread.State.BLOCKED) {
                Thread.yield();
            }
            answer.run();
        }).start();
    }

    public static class Builder {
        /**
         * The config is dropped here, while the SDK builds the client from it.
         */
        public Builder fromConfig(IClientConfig config) {
            return this;
        }

        /**
         * The activity is unused here, while the SDK uses it to show its interactive sign-in
         * screen.
         */
        public void loginAndBuildClient(Activity activity, final ICallback<IOneDriveClient> callback) {
            Handler main = new Handler(Looper.getMainLooper());
            try {
                if (!tokenFile().exists()) {
                    Files.write(tokenFile().toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                }
                main.post(() -> callback.success(new OneDriveClient()));
            } catch (IOException e) {
                main.post(() -> callback.failure(new ClientException("sign-in failed", e)));
            }
        }
    }
}
