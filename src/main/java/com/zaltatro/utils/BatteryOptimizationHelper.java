package com.zaltatro.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zaltatro.app.R;

public class BatteryOptimizationHelper {

    private final Fragment fragment;
    public BatteryOptimizationHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    private void showBatteryOptimization() {
        Activity activity = fragment.getActivity();
        if (activity == null) return;

        new AlertDialog.Builder(activity)
                .setTitle(R.string.battery_optimization_title)
                .setMessage(R.string.battery_optimization_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        if (Build.VERSION.SDK_INT >= 23) intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        fragment.startActivityForResult(intent, 1002);
                    }
                })
                .setNegativeButton(R.string.label_cancel, null)
                .show();
    }

    public boolean checkOptimization() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) return false;
        if (PermissionUtils.hasPermissions(activity)) {
            PermissionUtils.requestPermissions(activity, 100);
            return true;
        }
        if (Build.VERSION.SDK_INT < 23) return false;
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (pm.isIgnoringBatteryOptimizations(activity.getPackageName()))
            return false;
        showBatteryOptimization();
        return true;
    }
}
