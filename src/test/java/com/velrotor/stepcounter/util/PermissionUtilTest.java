/*
 * Drives the PermissionUtil singleton against a bare Robolectric activity, changing
 * Build.VERSION.SDK_INT, the granted runtime permissions or the all-files app op to cover the
 * version branches of the step and storage checks. Each listener answer is recorded in order as
 * "granted:message", so every test asserts the exact sequence the util reported, including
 * callbacks it must ignore. Requests are read back from the activity shadow to confirm the
 * permissions, intent and request code used.
 */
package com.velrotor.stepcounter.util;

import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    /**
     * The request code the util is expected to use for each request it starts; the tests assert it
     * and feed it back to the result callbacks.
     */
    private static final int REQ = 38;
    private final PermissionUtil util = PermissionUtil.getInstance();
    private final List<String> answers = new ArrayList<>();
    /**
     * Flattening each answer to one string lets a whole sequence be checked with a single
     * assertEquals.
     */
    private final PermissionUtil.OnPermissionListener listener = (isGranted, msg) -> answers.add(isGranted + ":" + msg);
    private Activity activity;
    private ShadowActivity shadowActivity;
    private ShadowApplication app;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowActivity = shadowOf(activity);
        app = shadowOf(activity.getApplication());
        ShadowEnvironment.addExternalDir("sdcard");
        // Every test starts with all-files access refused.
        setAllFilesAccess(false);
    }

    @After
    public void restoreSdk() {
        // SDK_INT is static, so it is reset to VANILLA_ICE_CREAM after each test to keep a lowered
        // level from leaking into the next one.
        setSdk(Build.VERSION_CODES.VANILLA_ICE_CREAM);
    }

    private static void setSdk(int sdk) {
        // Writing the field by reflection lets version branches be reached without changing the
        // Robolectric configuration.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private void setAllFilesAccess(boolean allowed) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void grantedStepPermissionFollowsActivityRecognitionFromAndroid10() {
        // At the default level the result follows the activity-recognition grant; at P the util
        // reports granted even after a denial.
        assertFalse(util.grantedStepPermission(activity));
        app.grantPermissions(ACTIVITY_RECOGNITION);
        assertTrue(util.grantedStepPermission(activity));

        app.denyPermissions(ACTIVITY_RECOGNITION);
        setSdk(Build.VERSION_CODES.P);
        assertTrue(util.grantedStepPermission(activity));
    }

    @Test
    public void checkStepPermissionAsksAndReportsTheAnswer() {
        util.checkStepPermission(activity, listener);
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertArrayEquals(new String[]{ACTIVITY_RECOGNITION}, request.requestedPermissions);
        assertEquals(REQ, request.requestCode);

        // Trace: the empty results array counts as a refusal with an empty message, the REQ + 1
        // call is ignored, and the last two follow their single result, giving three answers for
        // four callbacks.
        util.onRequestPermissionsResult(REQ, request.requestedPermissions, new int[0]);
        util.onRequestPermissionsResult(REQ + 1, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        util.onRequestPermissionsResult(REQ, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        util.onRequestPermissionsResult(REQ, request.requestedPermissions, new int[]{PERMISSION_DENIED});
        assertEquals(List.of("false:", "true:", "false:"), answers);
    }

    @Test
    public void checkStepPermissionAlreadyGrantedAsksNothing() {
        app.grantPermissions(ACTIVITY_RECOGNITION);
        util.checkStepPermission(activity, listener);
        // An existing grant is answered at once with an empty message, and no request is made.
        assertNull(shadowActivity.getLastRequestedPermission());
        assertEquals(List.of("true:"), answers);
    }

    @Test
    public void grantedStoragePermissionFollowsAllFilesAccessFromAndroid11AndReadWriteBelow() {
        assertFalse(util.grantedStoragePermission(activity));
        setAllFilesAccess(true);
        assertTrue(util.grantedStoragePermission(activity));

        setSdk(Build.VERSION_CODES.Q);
        app.grantPermissions(READ_EXTERNAL_STORAGE);
        // Below Android 11 both runtime permissions are needed; read alone still counts as
        // refused.
        assertFalse(util.grantedStoragePermission(activity));
        app.grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertTrue(util.grantedStoragePermission(activity));
    }

    @Test
    public void checkStoragePermissionFromAndroid11OpensAllFilesAccessSettings() {
        util.checkStoragePermission(activity, listener);
        ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), started.intent.getDataString());
        assertEquals(REQ, started.requestCode);

        // Trace: the first call only starts settings; the null-activity call is answered as
        // granted; each cancelled result is judged by the current app op, refusing while access is
        // errored and granting once it is allowed; the last check answers at once.
        util.checkStoragePermission(null, listener);
        util.onActivityResult(REQ, Activity.RESULT_CANCELED, null);
        setAllFilesAccess(true);
        util.onActivityResult(REQ, Activity.RESULT_CANCELED, null);
        util.checkStoragePermission(activity, listener);
        assertEquals(List.of("true:", "false:存储权限获取失败", "true:", "true:"), answers);
    }

    @Test
    public void checkStoragePermissionBelowAndroid11AsksForWriteAndRead() {
        setSdk(Build.VERSION_CODES.Q);
        util.checkStoragePermission(activity, listener);
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(REQ, request.requestCode);

        // The two callbacks together give one refusal, so a partly denied result counts as
        // refused; the later check, with both granted, answers with "already" rather than the step
        // check's empty message.
        util.onActivityResult(REQ, Activity.RESULT_OK, null);
        util.onRequestPermissionsResult(REQ, request.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        app.grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        util.checkStoragePermission(activity, listener);
        assertEquals(List.of("false:存储卡读权限被禁止啦！", "true:already"), answers);
    }
}
