package com.velrotor.stepcounter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.velrotor.stepcounter.util.PermissionUtil;

/**
 * The app's start: asks for the step permission, then for storage, and forwards both result
 * callbacks to PermissionUtil.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PermissionUtil keeps one listener only, so storage is asked for once steps have answered.
        PermissionUtil.getInstance().checkStepPermission(this, (isGranted, permissionMsg) -> {
            showRefusal(isGranted, permissionMsg);
            PermissionUtil.getInstance().checkStoragePermission(this, this::showRefusal);
        });
    }

    private void showRefusal(boolean isGranted, String permissionMsg) {
        if (!isGranted) {
            Toast.makeText(this, permissionMsg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PermissionUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
