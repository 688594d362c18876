/*
 * Drives MMSaveFile through its execute entry point on a Robolectric activity, checking that a
 * file staged under the app's external files folder, in a subfolder named by originalFileId, is
 * copied to the public Downloads/MM location. The overridden callback stores the last PluginResult
 * in the shared result field, which each test reads after execute or after the permission
 * callback. On the default SDK the copy goes through a MediaStore insert and a registered output
 * stream. With sdk 28 it goes through plain files and needs WRITE_EXTERNAL_STORAGE. setUp must
 * initialize the plugin before any execute call.
 */
package com.draladex.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.appcompat.app.AppCompatActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver;

/** Runs the plugin as Cordova's PluginManager and CordovaActivity do. */
@RunWith(RobolectricTestRunner.class)
public class MMSaveFileTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    private final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    private final MMSaveFile plugin = new MMSaveFile();
    private PluginResult result;
    /**
     * Captures each result instead of sending it to a webview, so the null webview passed to the
     * constructor is never touched.
     */
    private final CallbackContext callbackContext = new CallbackContext("1", null) {
        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }
    };

    @Before
    public void setUp() {
        plugin.privateInitialize("MMSaveFile", cordova, null, new CordovaPreferences());
    }

    /**
     * Stages the source at externalFilesDir/originalFileId/savedName, then builds the argument
     * JSON by concatenation, so the values must not contain a single quote.
     */
    private void saveFile(String originalFileId, String savedName, String content) throws Exception {
        File folder = new File(activity.getExternalFilesDir(null), originalFileId);
        folder.mkdirs();
        Files.write(new File(folder, savedName).toPath(), content.getBytes());
        plugin.execute("saveFile", "[{savedName: '" + savedName + "', mimetype: 'text/plain', originalFileId: '"
                + originalFileId + "'}]", callbackContext);
    }

    private static File saved(String name) {
        // saved("") resolves to the MM folder itself, which savedNames lists.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MM/" + name);
    }

    private static String[] savedNames() {
        String[] names = saved("").list();
        // File.list gives no fixed order, so sorting keeps the array comparisons stable.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void fromAndroidQCopiesIntoMediaStoreDownloads() throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Robolectric's resolver hands out the first inserted row as EXTERNAL_CONTENT_URI/1, so
        // the plugin's write to that URI lands in written.
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), written);

        saveFile("42", "report.txt", "0123456789".repeat(250));

        var values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("report.txt", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("text/plain", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Download/MM", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("0123456789".repeat(250), written.toString());
    }

    @Test
    @Config(sdk = 28)
    public void beforeQWithPermissionNumbersTakenNames() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Worked numbering: three a.txt saves give a.txt, a (1).txt and a (2).txt, with the
        // counter before the extension. A leading dot (.cfg) or a trailing dot (a.) gets the
        // suffix after the whole name.
        String[] names = {"a.txt", "a.txt", "a.txt", ".cfg", ".cfg", "a.", "a."};
        for (int i = 0; i < names.length; i++) {
            saveFile("" + i, names[i], "copy " + i);
        }

        assertArrayEquals(new String[] {".cfg", ".cfg (1)", "a (1).txt", "a (2).txt", "a.", "a. (1)", "a.txt"},
                savedNames());
        // The third save, with i=2, owns a (2).txt, so the counter follows save order.
        assertEquals("copy 2", new String(Files.readAllBytes(saved("a (2).txt").toPath())));
    }

    @Test
    @Config(sdk = 28)
    public void beforeQAsksForPermissionThenWritesOnGrantOnly() throws Exception {
        saveFile("1", "granted.txt", "yes");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertFalse(saved("granted.txt").exists());
        // 0 is PackageManager.PERMISSION_GRANTED. The copy runs only in this callback, which is
        // why the file was still missing just above.
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, new int[] {0});
        assertArrayEquals(new String[] {"granted.txt"}, savedNames());
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());

        saveFile("2", "denied.txt", "no");
        request = shadowOf(activity).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED, which must give an error result and write nothing.
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, new int[] {-1});
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("56", result.getMessage());
        assertArrayEquals(new String[] {"granted.txt"}, savedNames());
    }

    @Test
    @Config(sdk = 28)
    public void pathsLeadingOutOfTheirFolderCopyNothing() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An originalFileId that climbs out of the files folder is rejected as a path. A nested
        // but inward id such as a/b fails below only because of its name.
        saveFile("../outside", "secret.txt", "secret");
        assertEquals("Invalid file path: ../outside/secret.txt", result.getStrMessage());
        saveFile("a/b", "../escape.txt", "escape");
        assertEquals("Invalid file name: ../escape.txt", result.getStrMessage());

        assertFalse(saved("secret.txt").exists());
        // Neither rejected call may leave anything in or beside the MM folder.
        assertFalse(saved("../escape.txt").exists());
    }

    @Test
    public void otherActionsAreNotHandled() throws Exception {
        // Returning false is Cordova's signal that the plugin does not handle the action.
        assertFalse(plugin.execute("deleteFile", "[{}]", callbackContext));
    }
}
