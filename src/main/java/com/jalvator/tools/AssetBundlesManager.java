/*
 * Copies each entry whose name starts with assets/assetbundles from the installed APK into a cache
 * directory. It then reports the resulting directory, or a failure, through the shared
 * AbmCallback. unpackBundles creates an UnpackTask on the UI thread. The task sums the asset
 * sizes, picks the external cache dir if it has room and write permission and otherwise the
 * internal cache dir, then extracts the files while publishing percent progress to a dialog. The
 * static unpackTask field links the running task to showProgress and is cleared when the task
 * finishes.
 */
package com.jalvator.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AssetBundlesManager {
    private final static String TAG = "AssetBundlesManager";

    /**
     * Non-null only between unpackBundles and the task's onPostExecute. showProgress reads it to
     * reach the dialog.
     */
    private static UnpackTask unpackTask = null;
    private static AbmCallback mAbmCallback = new AbmCallback();

    private static boolean logEnabled = false;

    private static Resources getResources() {
        return getContext().getResources();
    }

    /**
     * An Error while reading the Unity activity is printed, and null is returned.
     */
    private static Activity getContext() {
        Activity context = null;
        try {
            context = UnityPlayer.currentActivity;
        } catch (Error e) {
            e.printStackTrace();
        }
        return context;
    }

    public static AbmCallback getAmbCallback() {
        return mAbmCallback;
    }

    public static void setLogEnabled(boolean isEnable) {
        logEnabled = isEnable;
        mAbmCallback.setLogEnabled(logEnabled);
    }

    public static void showProgress() {
        logDebug("showProgress");
        // Does nothing when no unpack is running. The dialog becomes visible only through this
        // call, because the task never shows it itself.
        if (unpackTask != null && unpackTask.unpackProgress != null) {
            getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The unpack may have ended since showProgress was called.
                    if (unpackTask != null) {
                        unpackTask.unpackProgress.show();
                    }
                }
            });
        }
    }

    public static void unpackBundles() {
        logDebug("unpackBundles");
        getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An AsyncTask must be created and executed on the UI thread, which is why this is
                // posted. Each call replaces the field with a new task.
                unpackTask = new UnpackTask();
                unpackTask.execute();
            }
        });
    }

    private static void logDebug(String msg) {
        if (logEnabled) {
            Log.d(TAG, msg);
        }
    }

    private enum TaskResult {
        TR_SUCCESS,
        TR_NOT_ENOUGH_SPACE,
        TR_EXCEPTION,
    }

    private static class UnpackTask extends AsyncTask<Void, Integer, TaskResult> {
        private final static String TAG = "UnpackTask";

        public ProgressDialog unpackProgress = null;
        private byte[] buf = new byte[0x10000];

        private final String assetDir = "assetbundles";
        private String assetBundlesPath = null;

        private ZipFile appZipFile = null;

        /**
         * Byte counts of all files to extract and of those already written. copyFile divides by
         * totalAssetsSize to get a 0 to 100 percentage.
         */
        private int totalAssetsSize = 0;
        private int unpackedSize = 0;
        private int lastProgress = 0;

        private long time = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            unpackProgress = new ProgressDialog(getContext());
            unpackProgress.setCancelable(false);
            unpackProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            unpackProgress.setMax(100);
            // The title string is looked up by name at runtime. getIdentifier returns 0 when no
            // such string resource exists.
            unpackProgress.setTitle(getResources().getIdentifier("unpacking_resources", "string", getContext().getPackageName()));

            time = System.currentTimeMillis();
        }

        @Override
        protected TaskResult doInBackground(Void... params) {
            try {
                // The APK opened as a zip is the source of every asset entry. It is closed in
                // onPostExecute.
                appZipFile = new ZipFile(getContext().getPackageResourcePath());
            } catch (Exception e) {
                e.printStackTrace();
                return TaskResult.TR_EXCEPTION;
            }

            long freeSpace = 0;

            String state = Environment.getExternalStorageState();

            // The total is computed before a directory is chosen, because both candidate
            // directories are compared against it.
            totalAssetsSize = calcAssetsSize(assetDir);
            // The external cache is considered only when storage is mounted and write permission
            // is granted. Otherwise freeSpace stays 0 and the internal cache is tried.
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                int permission = getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    freeSpace = getContext().getExternalCacheDir().getUsableSpace();
                } else {
                    logDebug("doInBackground: missing android.permission.WRITE_EXTERNAL_STORAGE permission");
                }
            }

            // Example: 300 MB of assets with 200 MB free externally and 500 MB internally selects
            // the internal cache dir. With only 100 MB free internally, the result is
            // TR_NOT_ENOUGH_SPACE instead.
            if (freeSpace < totalAssetsSize) {
                freeSpace = getContext().getCacheDir().getUsableSpace();
                if (freeSpace < totalAssetsSize) {
                    return TaskResult.TR_NOT_ENOUGH_SPACE;
                } else {
                    assetBundlesPath = getContext().getCacheDir().getPath() + "/";
                }
            } else {
                assetBundlesPath = getContext().getExternalCacheDir().getPath() + "/";
            }

            try {
                unpackAsset(assetDir);
            } catch (Exception e) {
                e.printStackTrace();
                return TaskResult.TR_EXCEPTION;
            }

            return TaskResult.TR_SUCCESS;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);

            if (unpackProgress.isShowing()) {
                unpackProgress.dismiss();
            }

            // Clearing the static field lets a runnable already posted by showProgress see that
            // the unpack has ended.
            unpackTask = null;
            unpackProgress = null;
            if (appZipFile != null) {
                try {
                    appZipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            logDebug(String.format("onPostExecute: Extracting resources finished in %d msec", System.currentTimeMillis() - time));
            // Status codes are 0 for success with a path, 1 for an exception and 2 for not enough
            // space. The success path has the form base dir + assetbundles/.
            switch (result) {
                case TR_SUCCESS:
                    mAbmCallback.assetBundlesPathReceived(0, assetBundlesPath.concat(assetDir).concat("/"));
                    break;
                case TR_EXCEPTION:
                    mAbmCallback.assetBundlesPathReceived(1, null, "Some exception happened");
                    break;
                case TR_NOT_ENOUGH_SPACE:
                    mAbmCallback.assetBundlesPathReceived(2, null, "Not enough disk space to unpack the resources");
                    break;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (unpackProgress.isShowing()) {
                unpackProgress.setProgress(values[0]);
            }
        }

        void unpackAsset(String path) throws Exception {
            logDebug("unpackAsset: Started extracting resources...");

            ZipEntry asset;
            // Entry names are matched by prefix. For example, assets/assetbundles/a/b.bundle is
            // written to the base dir + assetbundles/a/b.bundle.
            String prefix = "assets/" + path;
            String lastDir = null;
            Enumeration<? extends ZipEntry> filesList = appZipFile.entries();
            while (filesList.hasMoreElements()) {
                asset = filesList.nextElement();
                String name = asset.getName();
                if (name.startsWith(prefix)) {
                    String curdir = name.substring(0, name.lastIndexOf("/"));
                    // Directories are created only when the parent differs from the previous
                    // matching entry. mkdirs also creates any missing ancestors.
                    if (!curdir.equals(lastDir)) {
                        lastDir = curdir;
                        // Strip the leading "assets/" from the entry path
                        File dir = new File(assetBundlesPath.concat(curdir.substring(7)));
                        if (!dir.exists() && !dir.mkdirs()) {
                            throw new Exception("Can't create dir %s" + dir.getPath());
                        }
                    }

                    logDebug("unpackAsset: Extracting file " + name);
                    // Adds the entry's declared size so that the next file's progress starts from
                    // the bytes already done.
                    unpackedSize += copyFile(asset);
                    logDebug("unpackAsset: Done");
                }
            }

            logDebug("unpackAsset: Extracting resources completed");
        }

        int copyFile(ZipEntry asset) throws Exception {
            // getSize is the uncompressed size recorded in the zip entry. That value is returned,
            // not the number of bytes counted while copying.
            int assetSize = (int) asset.getSize();
            int currentReaded = 0;
            int currentProgress = 0;
            // substring(7) drops the "assets/" prefix, so assets/assetbundles/x is written to the
            // base dir + assetbundles/x.
            String filePath = assetBundlesPath.concat(asset.getName().substring(7));
            try (InputStream in = appZipFile.getInputStream(asset);
                 FileOutputStream out = new FileOutputStream(filePath)) {
                for (; ; ) {
                    int count = in.read(buf);
                    if (-1 == count)
                        break;
                    out.write(buf, 0, count);
                    currentReaded += count;
                    // Example: 40 MB done before this file, 5 MB of it read, 90 MB in total gives
                    // 45 MB * 100 / 90 MB = 50. The long cast keeps the product from overflowing
                    // an int.
                    currentProgress = (int) (((long) unpackedSize + currentReaded) * 100 / totalAssetsSize);
                    if (currentProgress != lastProgress) {
                        lastProgress = currentProgress;
                        publishProgress(lastProgress);
                    }
                }
                out.flush();
            }
            return assetSize;
        }

        int calcAssetsSize(String path) {
            String prefix = "assets/" + path;
            int assetsLength = 0;
            Enumeration<? extends ZipEntry> filesList = appZipFile.entries();
            while (filesList.hasMoreElements()) {
                ZipEntry asset = filesList.nextElement();
                // Directory entries are skipped, so only file sizes count toward the total.
                if (asset.getName().startsWith(prefix) && !asset.isDirectory()) {
                    assetsLength += asset.getSize();
                }
            }
            return assetsLength;
        }

        private static void logDebug(String msg) {
            if (logEnabled) {
                Log.d(TAG, msg);
            }
        }
    }
}
