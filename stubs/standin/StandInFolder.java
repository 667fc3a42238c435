package standin;

import java.io.File;

/**
 * Stand-in support, not part of the app: the folder under which the stand-ins in stubs/ keep
 * their data (device storage, the cloud accounts). The launcher and the tests point it elsewhere
 * with the system property "standin.root".
 */
public final class StandInFolder {
    private StandInFolder() {
    }

    /** The named folder under the stand-ins' root, made if missing. */
    public static File get(String name) {
        File root = new File(System.getProperty("standin.root", System.getProperty("java.io.tmpdir") + "/standin"));
        File folder = new File(root, name);
        folder.mkdirs();
        return folder;
    }
}
