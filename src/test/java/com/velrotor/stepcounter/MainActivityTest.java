/*
 * Launches the app through its launcher intent under Robolectric and walks the whole permission
 * sequence that MainActivity drives. The activity-recognition request made during setup is
 * answered with a grant, which makes the step callback move on to storage. With all-files access
 * refused, the app-settings screen is started, and cancelling it must show the storage refusal as
 * a toast.
 */
package com.velrotor.stepcounter;

import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import mori.building.com.BuildConfig;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchAsksForStepsThenAllFilesAccessAndToastsTheRefusal() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        // MODE_ERRORED on the manage-external-storage app op makes all-files access read as
        // refused, so the storage check has to open the settings screen.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), BuildConfig.APPLICATION_ID, AppOpsManager.MODE_ERRORED);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs onCreate, which makes the step request straight away.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        assertArrayEquals(new String[]{ACTIVITY_RECOGNITION}, shadow.getLastRequestedPermission().requestedPermissions);
        Intent askSteps = shadow.getNextStartedActivityForResult().intent;
        // Mimics the result the system permission screen returns; receiving it for the request's
        // intent makes the activity dispatch onRequestPermissionsResult, which MainActivity
        // forwards to PermissionUtil.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{ACTIVITY_RECOGNITION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
        shadow.receiveResult(askSteps, Activity.RESULT_OK, answer);

        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + BuildConfig.APPLICATION_ID, settings.getDataString());
        // The cancelled result reaches PermissionUtil through onActivityResult; access is still
        // errored, so a refusal is reported and the toast is shown.
        shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("存储权限获取失败", ShadowToast.getTextOfLatestToast());
    }
}
