package com.galvitra.fadeinmobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.galvitra.fadeinmobilefree.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for documents stored as a set of .fadein, .data and .html files sharing one base
 * name. Most report failure by logging and returning false, null or "" instead of throwing.
 */
public class DocumentUtil {

    // simple string rotation
    static String rotate(String input, int count)
    {
        // Swaps the first and last count characters and keeps the middle: rotate("abcdefgh", 2)
        // gives "ghcdefab". count must lie between 0 and half the length, or substring throws.
        // Applying it twice with the same count restores the input.
        String output;
        output = input.substring(input.length() - count);
        output += input.substring(count, input.length() - count);
        output += input.substring(0, count);
        return output;
    }

    // write text to a file
    static boolean writeText(String path, String text) {
        File file = new File(path);
        try {
            // FileOutputStream creates or truncates the file, so a failed write can leave it empty
            // or partial. getBytes uses the platform default charset.
            FileOutputStream fOut = new FileOutputStream(file);
            try {
                fOut.write(text.getBytes());
            } finally {
                fOut.close();
            }
        }
        catch (IOException e)
        {
            Logger.error("Util", "Cannot write to: " + path);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // write json to a file
    static boolean writeJson(String path, JSONObject json) {
        return DocumentUtil.writeText(path, json.toString());
    }

    // read text from a file
    static String readText(String path)
    {
        // On any IOException, including a missing file, the text read before the failure is
        // returned. That is "" when the file cannot be opened, so callers cannot tell a missing
        // file from an empty one.
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            try {
                char[] buffer = new char[1024];
                int readCount;
                do {
                    readCount = reader.read(buffer);
                    if (readCount > 0)
                        text.append(buffer, 0, readCount);
                } while (readCount != -1);
            } finally {
                reader.close();
            }
        }
        catch (IOException e)
        {
            Logger.error("Util", "Cannot read from: " + path);
            e.printStackTrace();
        }
        return text.toString();
    }

    // read json from a file
    static JSONObject readJson(String path)
    {
        // Null covers empty, unreadable and unparsable files alike, so callers must null-check.
        String text = DocumentUtil.readText(path);
        if (!text.isEmpty())
        {
            JSONObject json = null;
            try {
                json = new JSONObject(text);
            } catch (JSONException e)
            {
                Logger.error("Util", "readJSONFile: JSONException reading: " + path);
            }
            return json;
        }
        else
            return null;
    }

    // URL-encode text, with spaces as %20
    static String urlEncode(String s)
    {
        try {
            // URLEncoder gives '+' for spaces and "%2B" for literal plus signs, so the replace
            // only touches spaces: "a b+c" becomes "a%20b%2Bc".
            s = URLEncoder.encode(s, "UTF-8");
            s = s.replace("+", "%20"); // also escape spaces
        } catch (UnsupportedEncodingException unused) {
            Logger.error("Util", "UnsupportedEncodingException: " + s);
        }
        // If UTF-8 is rejected, the input comes back unencoded.
        return s;
    }

    // URL-decode text, keeping literal plus signs
    static String urlDecode(String s)
    {
        try {
            // This mirrors urlEncode. "%20" becomes '+', which the decoder reads as a space, and
            // "%2B" still decodes to '+', so "a%20b%2Bc" gives "a b+c". A bare '+' in the input
            // also becomes a space.
            s = s.replace("%20", "+"); // restore spaces
            s = URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException unused) {
            Logger.error("Util", "UnsupportedEncodingException: " + s);
        }
        return s;
    }

    // clear everything from the temp directory.
    static void clearTempDir()
    {
        File tempDir = new File(AppState.getInstance().tempDir);
        // listFiles returns null when the path is not a readable directory. Only direct children
        // are removed, and File.delete leaves non-empty subdirectories in place.
        File[] children = tempDir.listFiles();
        if (children != null) // for some reason or another, it can be null. it's better to check.
        for (File child : children) {
            child.delete();
        }
    }

    // clear everything from work dir.
    static void clearWorkDir()
    {
        File workDir = new File(AppState.getInstance().workDir);
        // Only top-level files are removed. .js and .css files and all directories survive, so
        // they stay across document switches in copyToWorkDir.
        File[] children = workDir.listFiles();
        if (children != null)
        for (File child : children) {
            String name = child.getName();
            if (name.endsWith(".js") || name.endsWith(".css")) continue; // don't delete javascript and css files
            if (child.isDirectory()) continue; // don't delete directories
            child.delete();
        }
    }

    // copy .fadein, .html and .data documents
    static boolean copyDocument(String name, String dirFrom, String dirTo)
    {
        // An empty new name makes copyDocumentAs keep the original name.
        return DocumentUtil.copyDocumentAs(name, dirFrom, dirTo, "");
    }

    // copy all documents to another directory (optionally under another name)
    static boolean copyDocumentAs(String name, String dirFrom, String dirTo, String newName)
    {
        if (newName.isEmpty()) newName = name;

        Logger.debug("Util", String.format("copyDocumentFromTo(%s, %s, %s, '%s')", name, dirFrom, dirTo, newName));

        // copy the fadein file (replace if it exists)
        File fadeinFrom = new File(dirFrom, name + ".fadein");
        File fadeinTo = new File(dirTo, newName + ".fadein");
        // The .fadein copy result is ignored, and only the .data and .html copies decide the
        // return value. Each copy is attempted even if an earlier one failed.
        copyFile(fadeinFrom, fadeinTo);

        // copy the data file (replace if it exists)
        File dataFrom = new File(dirFrom, name + ".data");
        File dataTo = new File(dirTo, newName + ".data");
        boolean dataOk = copyFile(dataFrom, dataTo);

        // copy the html file (replace if it exists)
        File htmlFrom = new File(dirFrom, name + ".html");
        File htmlTo = new File(dirTo, newName + ".html");
        boolean htmlOk = copyFile(htmlFrom, htmlTo);

        boolean result = dataOk && htmlOk;
        if (!result)
            Logger.debug("Util", "copyDocumentFromTo() failed");

        return result;
    }

    // copy a file, overwriting the destination file if it exists
    static boolean copyFile(File src, File dst)
    {
        try {
            // The source is opened before the destination, so a missing source fails without
            // creating or truncating dst. Otherwise an existing dst is overwritten. The copyStream
            // result is returned after both streams are closed.
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    return DocumentUtil.copyStream(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.error("Util", String.format("copyFile: Unable to copy '%s' to '%s'", src.getPath(), dst.getPath()));
            e.printStackTrace();
            return false;
        }
    }

    // copy a file to an OutputStream
    static boolean copyFileTo(File src, OutputStream out)
    {
        try {
            // Only the input is closed here; out stays open and remains the caller's to close.
            InputStream in = new FileInputStream(src);
            try {
                return DocumentUtil.copyStream(in, out);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.error("Util", String.format("copyFile: Unable to copy '%s' to OutputStream", src.getPath()));
            e.printStackTrace();
            return false;
        }
    }

    // copy a InputStream to a file, overwriting the destination file if it exists
    static boolean copyStreamToFile(InputStream in, File dst)
    {
        try {
            // The caller keeps ownership of in and it is not closed. This lets copyToWorkDir pass
            // a ZipInputStream and go on to later entries.
            OutputStream out = new FileOutputStream(dst);
            try {
                return DocumentUtil.copyStream(in, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.error("Util", String.format("copyFile: Unable to copy InputStream to '%s'", dst.getPath()));
            e.printStackTrace();
            return false;
        }
    }

    // copy InputStream to OutputStream
    static boolean copyStream(InputStream in, OutputStream out)
    {
        try {
            // Copies to end of stream in 1024-byte chunks. Neither stream is flushed or closed
            // here.
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) > 0){
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Logger.error("Util", "copyFile: Unable to copy InputStream to OutputStream");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // copy a document's files to the recovery directory under a timestamped name
    static boolean copyToRecovery(File cacheFile)
    {
        // cacheFile may be any of the three files, since its extension is stripped. The .data and
        // .html files must both exist, or nothing is copied.
        String cacheName = DocumentUtil.stripExtension(cacheFile.getName());

        File dataFile = new File(cacheFile.getParent(), cacheName + ".data");
        File htmlFile = new File(cacheFile.getParent(), cacheName + ".html");
        File fadeinFile = new File(cacheFile.getParent(), cacheName + ".fadein");
        if (!(dataFile.exists() && htmlFile.exists())) return false;

        // prevent already recovered files from collecting one timestamp suffix after another
        String baseName = cacheName;
        // A dash plus 14 digits is 15 characters, so "Script-12345678901234" is cut back to
        // "Script" before the new suffix is added.
        if (cacheName.matches(".*(-[0-9]{14})"))
            baseName = cacheName.substring(0, cacheName.length() - 15);

        // The suffix comes from the file's last-modified time, not the current time, so recovering
        // an unchanged document twice reuses the name and overwrites the earlier copy. Locale.US
        // keeps the digits ASCII, so the regex above matches them later.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String recoveryName = baseName + "-" + format.format(new Date(cacheFile.lastModified()));

        Logger.debug("Util", String.format("copyToRecovery(%s, %s)", cacheName, recoveryName));
        // copy the data file to the recovery directory
        File dataTo = new File(AppState.getInstance().recoveryDir, recoveryName + ".data");
        boolean dataOk = copyFile(dataFile, dataTo);

        // copy the html file to the recovery directory
        File htmlTo = new File(AppState.getInstance().recoveryDir, recoveryName + ".html");
        boolean htmlOk = copyFile(htmlFile, htmlTo);

        // copy the fadein file to the recovery directory (if it exists)
        boolean fadeinOk = true;
        // A missing .fadein is not a failure. It only fails the result when present and its copy
        // fails.
        if (fadeinFile.exists())
        {
            File fadeinTo = new File(AppState.getInstance().recoveryDir, recoveryName + ".fadein");
            fadeinOk = copyFile(fadeinFile, fadeinTo);
        }

        boolean result = dataOk && htmlOk && fadeinOk;
        if (!result)
            Logger.debug("Util", "copyToRecovery() failed");

        return result;
    }

    // keep a recovery copy of a document before it is opened or exported
    static boolean prepareDocumentFile(File dataFile)
    {
        return copyToRecovery(dataFile);
    }

    // copy a document and its resources to the work directory
    static void copyToWorkDir(String cacheName)
    {
        // Clearing first stops files of a previously opened document from lingering. .js, .css and
        // directories are kept.
        DocumentUtil.clearWorkDir(); // make sure the workdir is clean.

        File dataFileFrom = new File(AppState.getInstance().dataDir, cacheName + ".data");
        File dataFileTo = new File(AppState.getInstance().workDir, cacheName + ".data");
        DocumentUtil.copyFile(dataFileFrom, dataFileTo);

        File htmlFileFrom = new File(AppState.getInstance().dataDir, cacheName + ".html");
        File htmlFileTo = new File(AppState.getInstance().workDir, cacheName + ".html");
        DocumentUtil.copyFile(htmlFileFrom, htmlFileTo);

        // find and copy resources like images
        File cacheFile = new File(AppState.getInstance().dataDir, cacheName + ".fadein");
        if (cacheFile.exists()) {
            try {
                ZipInputStream zip = new ZipInputStream(new FileInputStream(cacheFile));
                try {
                    // The trailing separator makes the prefix check exact, so a sibling directory
                    // whose name merely begins with the work directory's name does not pass as
                    // inside it.
                    String workDirPath = new File(AppState.getInstance().workDir).getCanonicalPath() + File.separator;
                    ZipEntry entry;
                    while ((entry = zip.getNextEntry()) != null) {
                        // document.xml is not extracted. Every other entry is written into the
                        // work directory under its entry name.
                        if (entry.getName().equals("document.xml")) continue;
                        File destFile = new File(AppState.getInstance().workDir, entry.getName());
                        // skip entries that would end up outside the work directory
                        if (!destFile.getCanonicalPath().startsWith(workDirPath)) continue;
                        // This reads only the current entry, because ZipInputStream reports end of
                        // stream at each entry boundary. The zip stays open for getNextEntry.
                        DocumentUtil.copyStreamToFile(zip, destFile);
                    }
                } finally {
                    zip.close();
                }
            }
            catch (FileNotFoundException e) {
                // An error stops extraction but leaves already extracted files in place. Nothing
                // is reported to the caller.
                Logger.error("Util", "copyToWorkDir(): FileNotFoundException for FileInputStream: " + cacheFile.getPath());
            }
            catch (IOException e) {
                Logger.error("Util", "copyToWorkDir(): IOException in zip.getNextEntry(): " + cacheFile.getPath());
            }
        }

        // show contents of the folder in the log
        if (AppState.getInstance().diagnostics)
            DocumentUtil.listFilesRecursive(AppState.getInstance().workDir);
    }

    static float dpToPx(Context context, float dp) {
        // With density 2.0, 16 dp gives 32 px.
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    // make a file name safe for the filesystem
    static String toSafeName(String name) {
        // "Act 1/Scene #2" becomes "Act 1 Scene 2": slashes turn into spaces so the name cannot
        // form a path, and '#' is dropped.
        name = name.replace("/", " ");
        name = name.replace("#", ""); // axe all the # chars
        return name;
    }

    // strip a .fadein, .data or .html extension from the file name
    static String stripExtension(String fileName) {
        // Only the last path segment is kept, and only these three extensions are removed.
        // "dir/Draft.fadein" gives "Draft", while "Draft.txt" stays as is. lastDot > 0 leaves a
        // name like ".data" unchanged.
        String name = new File(fileName).getName();
        if (name.endsWith(".fadein") || name.endsWith(".data") || name.endsWith(".html")) {
            int lastDot = name.lastIndexOf('.');
            if (lastDot > 0) {
                name = name.substring(0, lastDot);
            }
        }
        return name;
    }

    // get the color based on the theme code
    static String themeColor(String theme) {
        // Any other theme falls back to white. A null theme throws NullPointerException from the
        // switch.
        switch (theme) {
            case "lightgray":
                return "#d8d8d8";
            case "sepia":
                return "#fff0d0";
            default:
                return "#ffffff";
        }
    }

    // check if this is a tablet
    static boolean isTablet(Context context) {
        // The value comes from a boolean resource, so it follows the resource qualifiers of the
        // current configuration.
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    // show the paths of all files below a directory (in the log)
    static void listFilesRecursive(String path) {
        File dir = new File(path);
        File list[] = dir.listFiles();
        // Only files are logged; directories are descended into but not listed themselves.
        if (list != null)
        for (File f : list) {
            if (f.isDirectory())
                listFilesRecursive(f.getPath());
            else
                Logger.debug("Util", String.format("listFiles: %s", f.getPath()));
        }
    }

    // show an alert with an "OK" button only
    static void showAlert(Context ctx, String title, String message) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // The empty listener is enough, because tapping the button dismisses the
                    // dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    // move a document from one location to another
    static boolean moveDocument(String name, String dirFrom, String dirTo) {
        // An empty new name keeps the original name.
        return moveDocumentAs(name, dirFrom, dirTo, "");
    }

    // move a document from one location to another, optionally under a new name
    static boolean moveDocumentAs(String name, String dirFrom, String dirTo, String newName) {
        if (newName.isEmpty()) newName = name;

        Logger.debug("Util", String.format("moveDocumentFromTo(%s, %s, %s, '%s')", name, dirFrom, dirTo, newName));

        boolean copyOk = DocumentUtil.copyDocumentAs(name, dirFrom, dirTo, newName);
        boolean dataOk = false, htmlOk = false;
        // Sources are deleted only after copyDocumentAs reports success. A failed .fadein delete
        // does not affect the result. A failed .data or .html delete returns false and leaves
        // copies in both places.
        if (copyOk) {
            new File(dirFrom, name + ".fadein").delete();
            dataOk = new File(dirFrom, name + ".data").delete();
            htmlOk = new File(dirFrom, name + ".html").delete();
        }

        boolean result = copyOk && dataOk && htmlOk;
        if (!result)
            Logger.debug("Util", "moveDocumentFromTo() failed");

        return result;
    }

    // replace straight quotes and apostrophes with typographic ones
    static String smartQuotes(String text) {
        // test if this is the first character, or the previous character was whitespace, a dash, a slash or an opening bracket
        final char[] procutuation = { '\0', '\n', ' ', '-', '/', '[', '{', '(' };
        // '\0' stands for "no previous character", which precededBy holds at the start. Any other
        // predecessor, such as a letter or a tab, gives a closing quote: He said "it's" becomes He
        // said “it’s”.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\'' || c == '"')
            {
                boolean isOpen = false;;
                char precededBy = (i > 0) ? text.charAt(i-1) : '\0';
                for (char procu : procutuation)
                {
                    if (precededBy == procu) isOpen = true;
                }

                if (c == '"')
                    c = isOpen ? '“' : (char) '”';
                else
                    c = isOpen ? '‘' : (char) '’';
            }
            result.append(c);
        }

        return result.toString();
    }

    static void showSnackbar(View view, String text) {
        // 5000 is a custom duration in milliseconds, used instead of the LENGTH_ constants.
        Snackbar snackbar = Snackbar.make(view, text, 5000);
        snackbar.show();
    }

    // delete a document's files, keeping a recovery copy when both .data and .html exist
    static boolean deleteDocument(File file) {
        // Any of the three file names selects the whole set. A recovery copy is made only when
        // .data and .html both exist, and the files are deleted even if that copy fails.
        String name = DocumentUtil.stripExtension(file.getName());
        File fadeinFile = new File(file.getParent(), name + ".fadein");
        File dataFile = new File(file.getParent(), name + ".data");
        File htmlFile = new File(file.getParent(), name + ".html");

        if (dataFile.exists() && htmlFile.exists())
            DocumentUtil.copyToRecovery(dataFile);

        if (dataFile.exists())
            dataFile.delete();
        if (htmlFile.exists())
            htmlFile.delete();
        if (fadeinFile.exists())
            fadeinFile.delete();

        // Always true; the delete results are not checked.
        return true;
    }
}
