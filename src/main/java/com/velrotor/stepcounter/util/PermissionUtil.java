/*
 * Checks and requests the activity-recognition and external-storage runtime permissions and
 * reports each outcome through an OnPermissionListener. A check method either calls the listener
 * at once when nothing is missing, or stores it in mPermissionListener and starts a request tagged
 * with PERMISSION_REQ_ID. The host activity must then forward its onRequestPermissionsResult and
 * onActivityResult calls here so that the stored listener receives the result. On Android 11 (R)
 * and later, storage access goes through the all-files-access settings screen, and earlier
 * versions use the runtime permission dialog.
 */
package com.velrotor.stepcounter.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    /**
     * Created lazily in getInstance and shared by every caller, so all callers share one pending
     * listener.
     */
    private static PermissionUtil instance;
    /**
     * The same code tags both requestPermissions and startActivityForResult, so both result
     * callbacks filter on this one value.
     */
    private static final int PERMISSION_REQ_ID = 38;   //权限请求id
    /**
     * Set only when a dialog or settings screen is actually launched; a later launch replaces an
     * earlier listener that has not yet been answered.
     */
    private OnPermissionListener mPermissionListener;

    public interface OnPermissionListener {
        /**
         * permissionMsg is empty on most paths, "already" on the pre-R storage path with nothing
         * missing, or a refusal text on failure.
         */
        void onCompleted(boolean isGranted, String permissionMsg);
    }

    private PermissionUtil() {

    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each creating one.
     */
    public static PermissionUtil getInstance() {
        if (instance == null) {
            synchronized (PermissionUtil.class) {
                if (instance == null) {
                    instance = new PermissionUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Before Android 10 (Q), activity recognition is not a runtime permission, so true is returned
     * without a check.
     */
    public boolean grantedStepPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //获取运动识别权限
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * A null activity skips the request entirely and falls through to report success.
     */
    public void checkStepPermission(Activity activity, OnPermissionListener listener) {
        if (activity != null) {
            List<String> permissionList = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //获取运动识别权限
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACTIVITY_RECOGNITION)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(Manifest.permission.ACTIVITY_RECOGNITION);
                }
            }

            if (permissionList.size() > 0) {
                // Stored before the request so that onRequestPermissionsResult can answer this
                // listener later.
                mPermissionListener = listener;
                ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[0]), PERMISSION_REQ_ID);
                return;
            }
        }
        if (listener != null) {
            listener.onCompleted(true, "");
        }
    }

    /**
     * From R on, only all-files access counts and the legacy read and write permissions are not
     * consulted; before R, both of those must be granted.
     */
    public boolean grantedStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            //检查存储卡读写权限
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return true;
        }
    }

    public void checkStoragePermission(Activity activity, OnPermissionListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // If all-files access is already held, or the activity is null, success is reported
            // immediately.
            if (activity != null && !Environment.isExternalStorageManager()) {
                mPermissionListener = listener;
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                // The "package:" URI opens the settings page for this app rather than the list of
                // all apps.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, PERMISSION_REQ_ID);
            } else {
                if (listener != null) {
                    listener.onCompleted(true, "");
                }
            }
        } else {
            if (activity != null) {
                // Write is added before read, so if both are refused, the write message is
                // reported first.
                List<String> permissionList = new ArrayList<>();
                //获取存储卡写入权限
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                //获取存储卡读取权限
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                if (permissionList.size() > 0) {
                    mPermissionListener = listener;
                    ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[0]), PERMISSION_REQ_ID);
                    return;
                }
            }
            if (listener != null) {
                listener.onCompleted(true, "already");
            }
        }
    }

    /**
     * The grant is re-read from isExternalStorageManager rather than taken from resultCode, and
     * nothing happens before R, where storage results come through onRequestPermissionsResult
     * instead.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQ_ID) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    if (mPermissionListener != null) {
                        mPermissionListener.onCompleted(true, "");
                    }
                } else {
                    if (mPermissionListener != null) {
                        mPermissionListener.onCompleted(false, "存储权限获取失败");
                    }
                }
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQ_ID) {
            // An empty result array, which Android delivers when the request is interrupted,
            // counts as a refusal.
            if (grantResults == null || grantResults.length <= 0) {
                if (mPermissionListener != null) {
                    mPermissionListener.onCompleted(false, "");
                }
                return;
            }
            // The first refused entry ends the loop and reports its message; for example, {WRITE,
            // READ} with {GRANTED, DENIED} reports the read-permission text. Success is reported
            // only when every entry is granted.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (mPermissionListener != null) {
                        mPermissionListener.onCompleted(false, getPermissionMsg(permissions[i]));
                    }
                    return;
                }
            }
            if (mPermissionListener != null) {
                mPermissionListener.onCompleted(true, "");
            }
        }
    }

    /**
     * permission must be non-null because equals is called on it, and ACTIVITY_RECOGNITION is not
     * listed here, so it falls to the empty string.
     */
    private String getPermissionMsg(String permission) {
        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return "存储卡写权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.CAMERA)) {
            return "相机权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
            return "麦克风权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return "存储卡读权限被禁止啦！";
        } else {
            return "";
        }
    }
}
