/*
 * Runs the app once under Robolectric and prints the main screen's title and each list row's name,
 * timestamp and comment to standard output.
 */
package com.galvitra.fadeinmobile;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.externalstorage.LocalDocumentsProvider;
import com.galvitra.fadeinmobilefree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * Starts the app under Robolectric, doing only the host's part: it points the stand-ins at their
 * folder, registers the stand-in document provider as the phone would, creates and resumes
 * FileActivity (after FIApplication) and prints what the main screen shows.
 * Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        // Makes standin.root absolute, defaulting to target/standin, so later lookups do not
        // depend on the working directory.
        System.setProperty("standin.root", new File(System.getProperty("standin.root", "target/standin")).getAbsolutePath());
        // Registers the documents provider under the external-storage authority, so document URIs
        // resolve to it.
        Robolectric.setupContentProvider(LocalDocumentsProvider.class, "com.android.externalstorage.documents");
        FileActivity activity = Robolectric.buildActivity(FileActivity.class).setup().get();
        // Runs queued main-thread work so the list is filled before it is read.
        ShadowLooper.idleMainLooper();

        StringBuilder screen = new StringBuilder("== " + activity.getSupportActionBar().getTitle() + " ==\n");
        ListView list = activity.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is built fresh from the adapter, so rows beyond the screen are printed
            // too.
            View row = adapter.getView(i, null, list);
            for (int id : new int[] {R.id.name, R.id.timestamp, R.id.comment}) {
                // The name opens each row's block, and the timestamp and comment follow it
                // indented by four spaces.
                screen.append(id == R.id.name ? "" : "    ").append(((TextView) row.findViewById(id)).getText()).append('\n');
            }
        }
        System.out.print(screen);
    }
}
