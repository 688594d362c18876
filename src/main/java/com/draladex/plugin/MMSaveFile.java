/*
 * Copies a file from the app's external files directory into the public Downloads/MM folder and
 * reports success or an error message to the Cordova caller. execute stores the first JSON
 * argument and the callback, then insert2External opens the source and either builds MediaStore
 * values (Android Q and later) or checks write permission. write2File streams the bytes out; on
 * older versions it may run later from onRequestPermissionResult, so the source stream, file info
 * and callback are kept in fields between those calls.
 */
package com.draladex.plugin;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMSaveFile extends CordovaPlugin {
    /**
     * Opened by insert2External and read and closed by write2File, possibly after a permission
     * round trip.
     */
    private FileInputStream fis;
    /**
     * Set only on Android Q and later, together with externalContentUri, and consumed by the
     * insert in write2File.
     */
    private ContentValues contentValues;
    private Uri externalContentUri;
    private JSONObject fileInfo;
    public CallbackContext callbackContext;
    /**
     * Sent as the error result whenever any requested permission comes back denied.
     */
    public static final int PERMISSION_DENIED_ERROR = 56;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Any other action returns false so Cordova reports it as not handled.
        if (action.equals("saveFile")) {
            fileInfo = data.getJSONObject(0);
            this.callbackContext = callbackContext;
            insert2External();
            return true;
        }
        return false;
    }

    private void insert2External() {
        try {
            String fileName = fileInfo.getString("savedName");
            String fileType = fileInfo.getString("mimetype");
            String originalFileId = fileInfo.getString("originalFileId");
            // For example originalFileId "42" and savedName "a.pdf" give "42/a.pdf" under the
            // external files directory.
            String filePath = originalFileId + "/" + fileName;
            File dir = cordova.getActivity().getExternalFilesDir(null);

            File f = new File(dir, filePath);
            // A name such as "../x" resolves outside dir and is rejected before anything is
            // opened.
            if (!isInside(dir, f)) {
                throw new IllegalArgumentException("Invalid file path: " + filePath);
            }
            fis = new FileInputStream(f);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues  = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, fileType);
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/MM");
                externalContentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;

                write2File();

            } else {
                // Without permission the request is sent and this method returns; the copy resumes
                // in onRequestPermissionResult.
                if (!PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionHelper.requestPermission(this, 0, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }else{
                    write2File();
                }
            }
        } catch (Exception e) {
            // Missing JSON keys, a missing source file or a rejected path all end here as an error
            // callback.
            Log.d("test", "" + e.getLocalizedMessage());
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    private void write2File() {
        try {
            OutputStream fos = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri uri = cordova.getActivity().getContentResolver().insert(externalContentUri, contentValues);
                fos = cordova.getActivity().getContentResolver().openOutputStream(uri);
            } else {
                String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/MM";

                File appDir = new File(savePath);
                if (!appDir.exists()) {
                    appDir.mkdirs();
                }

                String saveName = fileInfo.getString("savedName");
                // 分割文件名稱及副檔名名稱
                String baseName = saveName;
                String extension = "";
                // "archive.tar.gz" splits into "archive.tar" and ".gz"; ".bashrc" (dot at index 0)
                // and "file." (trailing dot) keep the whole name as the base.
                int lastIndex = saveName.lastIndexOf(".");
                if (lastIndex > 0 && lastIndex < saveName.length() - 1) {
                    baseName = saveName.substring(0, lastIndex);
                    extension = saveName.substring(lastIndex);
                }
                // 判斷檔案是否重複
                File saveFile = new File(savePath, saveName);
                int nextSuffixNumber = 1;
                // If "report.pdf" exists, "report (1).pdf" is tried, then "report (2).pdf", until
                // a free name is found.
                while (saveFile.exists()) {
                    saveFile = new File(savePath, baseName + " (" + nextSuffixNumber + ")" + extension);
                    nextSuffixNumber++;
                }
                // Checked after suffixing because savedName comes from the caller and may contain
                // path separators.
                if (!isInside(appDir, saveFile)) {
                    throw new IllegalArgumentException("Invalid file name: " + saveName);
                }

                fos = new FileOutputStream(saveFile);
            }

            byte[] buffer = new byte[1024];

            int bt;

            // Copies in 1024-byte chunks until read returns -1 at end of stream, flushing after
            // each chunk.
            do {
                bt = fis.read(buffer);
                if (bt != -1) {
                    fos.write(buffer, 0, bt);
                    fos.flush();
                }
            } while (bt != -1);

            fis.close();
            fos.close();
            callbackContext.success();

        } catch (Exception e) {
            Log.d("test", "" + e.getLocalizedMessage());
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    private static boolean isInside(File base, File file) throws IOException {
        // Both paths are canonicalized so "..", "." and symbolic links are resolved before
        // comparing; a null base falls back to the current directory.
        String basePath = (base != null ? base : new File("")).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Appending the separator keeps a sibling such as "/a/files2/x" from matching base
        // "/a/files", and the base itself never counts as inside.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // The first denial ends with an error; an empty grantResults array falls through to the
        // copy.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                return;
            }
        }
        write2File();
    }

}
