package com.lanravo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanravo.R;

/**
 * Shown by Lanravo.launch instead of the SDK's screens on a rooted device: it says the SDK cannot
 * be used there, and OK (or back) returns to the game.
 */
public class RootedDeviceDetected extends Activity {
    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.skz_rooted_device_title)
                .setMessage(R.string.skz_rooted_device_message)
                .setPositiveButton(R.string.skz_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
    }

    @Override
    protected void onDestroy() {
        mAlertDialog.dismiss();
        super.onDestroy();
    }
}
