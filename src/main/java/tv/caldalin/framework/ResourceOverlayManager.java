/*
 * Keeps a list of resource overlays and reports them to native code through nativeAddOverlay. Each
 * overlay has a name and a dotted version and is either builtin (no files here) or unpacked under
 * files/overlays/<name>/<version> with a sibling ".ok" marker. refreshOverlays merges the builtin
 * definitions with the installed ones, activates the highest version of each name and queues
 * removal of older downloaded ones. Native requests one download at a time with downloadOverlay. A
 * worker HandlerThread fetches the zip, unpacks it, writes the marker and registers the overlay as
 * inactive, while a main-thread timer can cut the job short. Outcomes go back through
 * nativeNotifyDownloadStatus with the caller's token.
 */
package tv.caldalin.framework;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import dev.cobalt.util.UsedByNative;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

@UsedByNative
class ResourceOverlayManager {

    /**
     * Seven minutes: the whole-job limit enforced by timeoutTask, also reused as the connect and
     * read timeout.
     */
    private static final long DOWNLOAD_TIMEOUT_MS = 7 * 60 * 1000;
    private static final String TAG = "ResourceOverlayManager";

    private final String overlaysDir;
    private final String downloadDir;
    private final Handler mainHandler;
    private final HandlerThread thread;
    /**
     * Serial queue for downloads, unpacking, file removal and cleanup, so none of these overlap
     * one another.
     */
    private final Handler workerHandler;
    private final Runnable timeoutTask = this::interruptDownload;

    private final List<OverlayEntry> overlays;
    /**
     * Cross-thread flag: set when a download is requested, cleared by finishDownload or by the
     * timeout. The copy loop and performDownload poll it to stop early.
     */
    private volatile boolean downloading;

    public ResourceOverlayManager(Context context) {
        this.thread = new HandlerThread("ResourceOverlay");
        this.thread.start();
        this.workerHandler = new Handler(this.thread.getLooper());
        // Bound to the looper of the constructing thread; new Handler() throws if that thread has
        // none.
        this.mainHandler = new Handler();
        overlaysDir = context.getFilesDir().getAbsolutePath() + "/overlays";
        downloadDir = context.getFilesDir().getAbsolutePath() + "/overlays-download";
        // The worker adds downloads while other threads refresh or remove.
        overlays = new CopyOnWriteArrayList<>();
    }

    /**
     * Only clears the flag; the worker notices at its next read or check and reports status 5.
     */
    private void interruptDownload() {
        Log.w(TAG, "Active download will be interrupted");
        downloading = false;
    }

    private void cleanupOldDownloads() {
        Log.i(TAG, "cleanup old downloads");
        // Runs on the worker thread, so it falls between download jobs that share the same queue.
        deleteRecursively(new File(downloadDir));
    }

    private boolean addOverlay(OverlayEntry overlayEntry, boolean active) {
        Log.i(TAG, "add overlay "
                + overlayEntry.name + ":" + overlayEntry.version
                + " builtin=" + overlayEntry.builtin
                + " active=" + active);
        // Returns native's result; the callers in this class ignore it.
        return nativeAddOverlay(
                overlayEntry.name, overlayEntry.version,
                overlayEntry.builtin, active,
                overlayEntry.getPath());
    }

    /**
     * Compares two dotted resource versions; returns a negative number, zero or a positive
     * number as the first one is lower than, equal to or greater than the second one
     */
    private static int compareVersions(String version1, String version2) {
        // Empty or null sorts lowest, so any non-empty version beats the missing maximum used by
        // refreshOverlays. Example: compareVersions("1.2", null) returns 1.
        if (TextUtils.isEmpty(version1) && TextUtils.isEmpty(version2)) {
            return 0;
        }
        if (TextUtils.isEmpty(version1)) {
            return -1;
        }
        if (TextUtils.isEmpty(version2)) {
            return 1;
        }

        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");

        // Parts compare as numbers, so "1.10" is above "1.9". When the shared prefix ties, the
        // longer version is higher, so "1.2.1" is above "1.2".
        for (int i = 0; i < Math.min(parts1.length, parts2.length); i++) {
            int part1;
            int part2;
            try {
                part1 = Integer.parseInt(parts1[i]);
                part2 = Integer.parseInt(parts2[i]);
            } catch (NumberFormatException ignored) {
                return 0;
            }
            if (part1 != part2) {
                return part1 < part2 ? -1 : 1;
            }
        }

        if (parts1.length != parts2.length) {
            return parts1.length < parts2.length ? -1 : 1;
        }

        return 0;
    }

    private void downloadToFile(File destination, String src) throws IOException {
        ensureParentDirectory(destination);
        // The destination file is created or truncated before the connection is tried.
        try (FileOutputStream fos = new FileOutputStream(destination)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            // A blocked read never sees downloading cleared, so a stalled server fails it instead.
            connection.setConnectTimeout((int) DOWNLOAD_TIMEOUT_MS);
            connection.setReadTimeout((int) DOWNLOAD_TIMEOUT_MS);
            try (InputStream ins = connection.getInputStream()) {
                int read;
                byte[] data = new byte[16384];

                // The flag is checked before every 16 KiB read. A timeout therefore stops the copy
                // at the next chunk, and the method returns normally with a partial file;
                // performDownload then sees the flag cleared.
                while (downloading && (read = ins.read(data)) != -1) {
                    fos.write(data, 0, read);
                }
            }
        }
    }

    // Run on a background thread
    private void performDownload(String name, String version, String url, int token) {
        // Staging zip in downloadDir; the finally block deletes it whatever the outcome.
        File downloadFile = new File(downloadDir + "/" + name + "-" + version + ".zip");
        try {
            Log.i(TAG, "download " + name + ":" + version + " from " + url);

            downloadToFile(downloadFile, url);

            if (!downloading) {
                // Status 5 reports that the job limit expired; the partial zip is never unpacked.
                finishDownload(token, 5,
                        name + ":" + version + " global timeout (download)");
                return;
            }
            OverlayEntry overlayEntry = new OverlayEntry(name, version, false);

            String path = overlayEntry.getPath();

            Log.i(TAG, "unpack downloaded " + name + ":" + version);
            // unzip removes the partly extracted directory itself when it fails.
            unzip(downloadFile, path);

            if (!downloading) {
                // Here the unpacked directory stays without a .ok marker, so the next
                // scanInstalledOverlays deletes it.
                finishDownload(token, 5,
                        name + ":" + version + " global timeout (unpack)");
                return;
            }
            File readyFile = new File(path + ".ok");
            // The marker is written last because scanInstalledOverlays keeps a version directory
            // only if its marker exists. createNewFile also returns false when a marker is already
            // there, which ends as status 1.
            if (!readyFile.createNewFile()) {
                throw new IOException("Failed to create mark file");
            }

            overlays.add(overlayEntry);

            // Registered inactive; only refreshOverlays activates the highest version.
            addOverlay(overlayEntry, false);

            finishDownload(token, 0, name + ":" + version + " downloaded");
        } catch (ZipException e) {
            Log.e(TAG, "failed to finish overlay download (zip)", e);
            // Status 6 covers bad archives, including one with no entries or with paths outside
            // the target.
            finishDownload(token, 6,
                    name + ":" + version + " zip error: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "failed to finish overlay download (io)", e);
            int error = 1;
            // Status 2 is chosen only by this exception message, which the platform may prefix
            // (e.g. "write failed: ENOSPC (No space left on device)"). Every other IO failure
            // reports 1.
            if (e.getMessage() != null && e.getMessage().contains("No space left on device")) {
                error = 2;
            }
            finishDownload(token, error,
                    name + ":" + version + " io error: " + e.getMessage());
        } finally {
            deleteRecursively(downloadFile);
        }
    }

    private native boolean nativeAddOverlay(String name, String version, boolean builtin,
                                            boolean active, String path);

    private native void nativeNotifyDownloadStatus(int token, int status, String error);

    private static void ensureParentDirectory(File destination) {
        File directory = destination.getParentFile();
        if (directory != null && !directory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
        }
    }

    /**
     * Parses comma-separated "name:version" pairs; for example, "ui:1.2,fonts:3" gives two builtin
     * entries. A definition without exactly one colon is logged and skipped.
     */
    private void loadBuiltinOverlays(String definitions) {
        if (TextUtils.isEmpty(definitions)) {
            return;
        }

        for (String def : definitions.split(",")) {
            String[] tokens = def.split(":");
            if (tokens.length != 2) {
                Log.w(TAG, "Malformed builtin resource definition: " + def);
                continue;
            }
            overlays.add(new OverlayEntry(tokens[0], tokens[1], true));
        }
    }

    /**
     * Walks overlaysDir/<name>/<version>; plain files such as the .ok markers are skipped as not
     * directories.
     */
    private void scanInstalledOverlays() {
        File overlaysDirFile = new File(overlaysDir);
        if (!overlaysDirFile.exists()) {
            return;
        }

        File[] nameDirs = overlaysDirFile.listFiles();
        if (nameDirs == null) {
            return;
        }

        for (File nameDir : nameDirs) {
            if (!nameDir.isDirectory()) {
                continue;
            }
            final String overlayName = nameDir.getName();

            File[] versionDirs = nameDir.listFiles();
            if (versionDirs == null) {
                continue;
            }

            for (File versionDir : versionDirs) {
                if (!versionDir.isDirectory()) {
                    continue;
                }
                final String versionName = versionDir.getName();

                File readyFile = new File(versionDir.getAbsolutePath() + ".ok");
                if (!readyFile.exists()) {
                    // Deletion goes through the worker queue, so it can't run alongside a
                    // download.
                    workerHandler.post(() -> {
                        Log.v(TAG, "remove non-ready overlay '"
                                + overlayName + "' version '" + versionName);
                        deleteRecursively(versionDir);
                    });
                    continue;
                }

                overlays.add(new OverlayEntry(overlayName, versionName, false));
            }
        }
    }

    /**
     * The marker is deleted first, so if directory removal stops partway, the remains lack a
     * marker and the next scan deletes them.
     */
    private void removeOverlayFiles(OverlayEntry overlayEntry) {
        File readyFile = new File(overlayEntry.getPath() + ".ok");
        deleteRecursively(readyFile);
        File resourceFile = new File(overlayEntry.getPath());
        deleteRecursively(resourceFile);
    }

    /**
     * Depth-first: children go before their directory, because File.delete fails on a non-empty
     * directory. Returns true only if every delete succeeded; a missing file yields false.
     */
    private static boolean deleteRecursively(File f) {
        boolean ok = true;
        if (f.isDirectory()) {
            File[] inner = f.listFiles();
            if (inner != null) {
                for (File child : inner) {
                    ok &= deleteRecursively(child);
                }
            }
        }

        ok &= f.delete();
        return ok;
    }

    private void unzip(File zipFile, String destination) throws IOException {
        try (FileInputStream fis = new FileInputStream(zipFile);
             ZipInputStream zis = new ZipInputStream(fis)) {
            final int BUFFER = 16 * 1024;
            ZipEntry ze;
            File rootExtractDir = new File(destination);
            rootExtractDir.mkdirs();

            try {
                byte[] buffer = new byte[BUFFER];
                // The trailing separator stops a sibling such as ".../1.2x" from passing the
                // prefix test for ".../1.2".
                String rootPath = rootExtractDir.getCanonicalPath() + File.separator;

                // ZipInputStream finds no entries in a file that is not a zip at all
                boolean empty = true;
                while ((ze = zis.getNextEntry()) != null) {
                    empty = false;
                    File file = new File(rootExtractDir, ze.getName());
                    // reject entries that would be written outside the target directory
                    if (!file.getCanonicalPath().startsWith(rootPath)) {
                        throw new ZipException("Entry outside of target directory: " + ze.getName());
                    }
                    if (ze.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // archives need not list a file's directories before it
                    ensureParentDirectory(file);
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        int count;
                        // ZipInputStream.read returns -1 at the end of the current entry, not at
                        // the end of the archive.
                        while ((count = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, count);
                        }
                    }
                    zis.closeEntry();
                }
                if (empty) {
                    throw new ZipException("No zip entries");
                }
            } catch (Exception e) {
                deleteRecursively(rootExtractDir);
                throw e;
            }
        }
    }

    /**
     * Called by native. The method is synchronized so two callers can't both pass the busy check
     * before either sets the flag.
     */
    @UsedByNative
    public synchronized void downloadOverlay(final String name, final String version,
                                final String url, int token) {
        // The flag is set on the calling thread, and again when the worker starts the job, since
        // a job that timed out may end and clear it after a retry was queued. It is cleared on the
        // worker thread when the download ends, or on the main thread by the timeout. Status 3
        // means busy.
        if (downloading) {
            nativeNotifyDownloadStatus(token, 3, name + ":" + version +
                    " another download is already in progress");
            return;
        }
        downloading = true;
        workerHandler.post(() -> {
            downloading = true;
            // The job timer starts when the worker begins this job, not when the request was
            // queued.
            mainHandler.postDelayed(timeoutTask, DOWNLOAD_TIMEOUT_MS);

            performDownload(name, version, url, token);
        });
    }

    /**
     * Ends the download before native hears its status, so native may start the next one at once.
     */
    private void finishDownload(int token, int status, String error) {
        // Removing the timer keeps a stale timeout from clearing the flag during a later job.
        downloading = false;
        mainHandler.removeCallbacks(timeoutTask);
        nativeNotifyDownloadStatus(token, status, error);
    }

    /**
     * Each call appends builtin and scanned entries to the list before versions are chosen.
     */
    public void refreshOverlays(String builtinOverlays) {
        loadBuiltinOverlays(builtinOverlays);
        scanInstalledOverlays();
        // maintain the max version in resources
        Map<String, String> maxVersions = new HashMap<>();
        // First pass: find the highest version per name across builtin and downloaded entries.
        for (OverlayEntry entry : this.overlays) {
            String maxVersion = maxVersions.get(entry.name);
            int cmp = compareVersions(entry.version, maxVersion);
            if (cmp > 0) {
                maxVersions.put(entry.name, entry.version);
            }
        }

        List<OverlayEntry> toBeRemoved = new ArrayList<>();

        // Second pass: each entry at the maximum is registered active, builtins below it are
        // registered inactive, and other downloaded entries are queued for deletion.
        for (OverlayEntry entry : this.overlays) {
            String maxVersion = maxVersions.get(entry.name);
            int cmp = compareVersions(entry.version, maxVersion);
            if (cmp == 0) {
                addOverlay(entry, true);
                // Prefixing "9" makes the first numeric part larger; for example, "1.2" becomes
                // "91.2". A downloaded "1.2" later in the list then compares below it and is
                // removed, and builtins precede scanned entries in each call.
                if (entry.builtin) {
                    // a downloaded overlay of the same version is not needed beside the builtin one
                    maxVersions.put(entry.name, "9" + entry.version);
                }
            } else if (entry.builtin) {
                addOverlay(entry, false);
            } else {
                toBeRemoved.add(entry);
            }
        }
        // Entries leave the list now; their files are deleted later on the worker.
        this.overlays.removeAll(toBeRemoved);

        for (OverlayEntry overlayEntry : toBeRemoved) {
            workerHandler.post(() -> {
                Log.v(TAG, "remove unused overlay '"
                        + overlayEntry.name + "' version '" + overlayEntry.version);
                removeOverlayFiles(overlayEntry);
            });
        }
        // Queued after the removals, so it runs once they finish.
        workerHandler.post(this::cleanupOldDownloads);
    }

    public void onClose() {
    }

    @UsedByNative
    public void removeOverlay(String overlayName, String overlayVersion) {
        Log.i(TAG, "remove overlay " + overlayName + ":" + overlayVersion);
        // Removing while iterating works because CopyOnWriteArrayList iterates over a snapshot.
        for (final OverlayEntry overlayEntry : overlays) {
            if (overlayEntry.name.equals(overlayName) &&
                    overlayEntry.version.equals(overlayVersion) &&
                    !overlayEntry.builtin) {
                overlays.remove(overlayEntry);
                workerHandler.post(() -> {
                    Log.v(TAG, "remove queried overlay '" + overlayEntry.name
                            + "' version '" + overlayEntry.version);
                    removeOverlayFiles(overlayEntry);
                });
                break;
            }
        }
    }

    private final class OverlayEntry {
        public final String name;
        public final String version;
        public final boolean builtin;

        public OverlayEntry(String name, String version, boolean builtin) {
            this.name = name;
            this.version = version;
            this.builtin = builtin;
        }

        public String getPath() {
            // Builtin entries have no files here, so native receives an empty path for them.
            return builtin ? "" : overlaysDir + "/" + name + "/" + version;
        }
    }

}
