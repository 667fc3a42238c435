// Stand-in for the Drive v3 client (stubs/): the account's files are the real files and folders
// under the stand-in folder "googledrive". A file's id is its path below that folder in hex ("root"
// is the folder itself); folders have the Drive folder type; nothing is ever trashed.
package com.google.api.services.drive;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInFolder;

public class Drive {
    private static final String FOLDER = "application/vnd.google-apps.folder";

    private Drive() {
    }

    public Files files() {
        return new Files();
    }

    public static final class Builder {
        /**
         * Transport, JSON factory and credential are all ignored, so no request ever leaves the
         * device.
         */
        public Builder(Object transport, GsonFactory jsonFactory, GoogleAccountCredential credential) {
        }

        public Builder setApplicationName(String name) {
            return this;
        }

        public Drive build() {
            return new Drive();
        }
    }

    private static java.io.File base() {
        return StandInFolder.get("googledrive");
    }

    private static String idOf(java.io.File file) {
        if (file.equals(base())) return "root";
        // Ids here are the hex of the path relative to the base folder: "a/b" gives "612f62".
        String path = base().toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
        StringBuilder id = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) id.append(String.format("%02x", b));
        return id.toString();
    }

    private static java.io.File locate(String id) throws IOException {
        if (id.equals("root")) return base();
        if (!id.matches("([0-9a-f]{2})+")) throw new IOException("File not found: " + id);
        byte[] path = new byte[id.length() / 2];
        for (int i = 0; i < path.length; i++) path[i] = (byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
        java.io.File file = new java.io.File(base(), new String(path, StandardCharsets.UTF_8));
        if (!file.exists()) throw new IOException("File not found: " + id);
        return file;
    }

    private static File describe(java.io.File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return new File().setId(idOf(file)).setName(file.getName())
                .setMimeType(file.isDirectory() ? FOLDER : type != null ? type : "application/octet-stream")
                .setParents(Collections.singletonList(idOf(file.getParentFile())))
                .setModifiedTime(new DateTime(file.lastModified()));
    }

    public class Files {
        public Create create(File content) throws IOException {
            return new Create(content, null);
        }

        public Create create(File content, FileContent media) throws IOException {
            return new Create(content, media);
        }

        public Delete delete(String fileId) throws IOException {
            return new Delete(fileId);
        }

        public Update update(String fileId, File content, FileContent media) throws IOException {
            // The metadata in content is ignored, so a rename does nothing here, unlike the real
            // update; media must not be null.
            return new Update(fileId, media);
        }

        public Get get(String fileId) throws IOException {
            return new Get(fileId);
        }

        public List list() throws IOException {
            return new List();
        }

        public class Create {
            private final File content;
            private final FileContent media;

            Create(File content, FileContent media) {
                this.content = content;
                this.media = media;
            }

            /**
             * Fields are ignored; every reply carries id, name, type, parents and modified time.
             */
            public Create setFields(String fields) {
                return this;
            }

            /** Makes the folder or file in the first parent (the top without one), replacing a file of that name. */
            public File execute() throws IOException {
                java.util.List<String> parents = content.getParents();
                java.io.File file = new java.io.File(locate(parents == null || parents.isEmpty() ? "root" : parents.get(0)), content.getName());
                if (FOLDER.equals(content.getMimeType())) {
                    if (!file.isDirectory() && !file.mkdir()) throw new IOException("Cannot create " + content.getName());
                } else if (media != null) {
                    // An existing file of this name is overwritten, where the real Drive would add
                    // a second file with the same name.
                    java.nio.file.Files.copy(media.getFile().toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    java.nio.file.Files.write(file.toPath(), new byte[0]);
                }
                return describe(file);
            }
        }

        public class Delete {
            private final String fileId;

            Delete(String fileId) {
                this.fileId = fileId;
            }

            public Void execute() throws IOException {
                // A folder that still has contents fails to delete here, while the real Drive also
                // deletes a folder's descendants.
                java.nio.file.Files.delete(locate(fileId).toPath());
                return null;
            }
        }

        public class Update {
            private final String fileId;
            private final FileContent media;

            Update(String fileId, FileContent media) {
                this.fileId = fileId;
                this.media = media;
            }

            /** Replaces the file's content; its id stays. */
            public File execute() throws IOException {
                java.io.File file = locate(fileId);
                java.nio.file.Files.copy(media.getFile().toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return describe(file);
            }
        }

        public class Get {
            private final String fileId;

            Get(String fileId) {
                this.fileId = fileId;
            }

            public void executeMediaAndDownloadTo(OutputStream out) throws IOException {
                java.io.File file = locate(fileId);
                if (file.isDirectory()) throw new IOException("Not a file: " + fileId);
                java.nio.file.Files.copy(file.toPath(), out);
            }
        }

        public class List {
            private String q;
            private int pageSize = 100;

            /**
             * Corpora and spaces are ignored; every file under the base folder is searched.
             */
            public List setCorpora(String corpora) {
                return this;
            }

            public List setFields(String fields) {
                return this;
            }

            public List setPageSize(Integer pageSize) {
                this.pageSize = pageSize;
                return this;
            }

            public List setQ(String q) {
                this.q = q;
                return this;
            }

            public List setSpaces(String spaces) {
                return this;
            }

            /** Every file and folder in the account that q matches, up to the page size. */
            public FileList execute() throws IOException {
                Query query = q == null ? null : new Query(q);
                java.util.List<File> found = new ArrayList<>();
                java.util.List<java.io.File> pending = new ArrayList<>(Collections.singletonList(base()));
                // One page only: there is no next page token, and the walk stops once pageSize
                // files are found.
                while (!pending.isEmpty() && found.size() < pageSize) {
                    java.io.File[] children = pending.remove(0).listFiles();
                    if (children == null) continue;
                    Arrays.sort(children);
                    for (java.io.File child : children) {
                        if (child.isDirectory()) pending.add(child);
                        File file = describe(child);
                        if ((query == null || query.matches(file)) && found.size() < pageSize) found.add(file);
                    }
                }
                return new FileList().setFiles(found);
            }
        }
    }

    /**
     * A q expression: terms '<id>' in parents, mimeType='…', fileExtension='…', trashed=true|false,
     * joined by and/or (and binds tighter) with brackets.
     */
    private static final class Query {
        private final java.util.List<String> tokens = new ArrayList<>();
        private File file;
        private int pos;

        Query(String q) throws IOException {
            Matcher m = Pattern.compile("'(?:[^'\\\\]|\\\\.)*'|[()=]|[^\\s()=']+").matcher(q);
            while (m.find()) tokens.add(m.group());
        }

        boolean matches(File file) throws IOException {
            this.file = file;
            pos = 0;
            boolean result = or();
            if (pos != tokens.size()) throw new IOException("Invalid query: " + tokens.get(pos));
            return result;
        }

        private boolean or() throws IOException {
            boolean result = and();
            while (pos < tokens.size() && tokens.get(pos).equals("or")) {
                pos++;
                result |= and();
            }
            return result;
        }

        private boolean and() throws IOException {
            boolean result = term();
            while (pos < tokens.size() && tokens.get(pos).equals("and")) {
                pos++;
                result &= term();
            }
            return result;
        }

        private boolean term() throws IOException {
            String token = next();
            if (token.equals("(")) {
                boolean result = or();
                expect(")");
                return result;
            }
            if (token.startsWith("'")) {
                expect("in");
                expect("parents");
                return file.getParents().contains(unquote(token));
            }
            expect("=");
            String value = next();
            String name = file.getName();
            switch (token) {
                case "mimeType":
                    return unquote(value).equals(file.getMimeType());
                case "fileExtension":
                    return !FOLDER.equals(file.getMimeType()) && name.contains(".")
                            && unquote(value).equals(name.substring(name.lastIndexOf('.') + 1));
                case "trashed":
                    if (!value.equals("true") && !value.equals("false")) throw new IOException("Invalid query: " + value);
                    // Nothing is ever trashed, so trashed=false matches every file and
                    // trashed=true none.
                    return value.equals("false");
                default:
                    // Other fields and operators, such as name or contains, are refused here,
                    // though the real q language accepts them.
                    throw new IOException("Invalid query: " + token);
            }
        }

        private String next() throws IOException {
            if (pos >= tokens.size()) throw new IOException("Invalid query: unexpected end");
            return tokens.get(pos++);
        }

        private void expect(String token) throws IOException {
            if (!next().equals(token)) throw new IOException("Invalid query: expected " + token);
        }

        private String unquote(String token) throws IOException {
            if (!token.startsWith("'") || !token.endsWith("'") || token.length() < 2) throw new IOException("Invalid query: " + token);
            return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
        }
    }
}
