/*
 * Requests the permissions named in the PERMISSIONS extra as soon as it is created and answers
 * through its activity result. On grant it returns RESULT_OK with the incoming data extra
 * unchanged; on denial it offers to retry the same request or to finish.
 */
package com.welrarix.bangkucun;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public class PermissionActivity extends BaseActivity {

    /**
     * Copied from the starting intent and echoed back as the data extra on success.
     */
    private String resultData;
    private String[] permissions;

    @Override
    public void onPermissionDenied(int requestCode) {
        super.onPermissionDenied(requestCode);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示信息");
        builder.setMessage("无法获取权限");
        builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
                // Finishing here sets no result, so the caller gets the default canceled result.
                PermissionActivity.this.finish();
            }
        });
        builder.setPositiveButton("再次获取", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
                // Retrying reuses code 505 and the same permission array read in onCreate.
                checkPermissions(permissions, 505);
            }
        });
        AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.black));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("data", resultData);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = getIntent().getStringArrayExtra("PERMISSIONS");
        resultData = getIntent().getStringExtra("data");
        // Both permission callbacks rely on this request, made with code 505 as soon as the
        // activity starts.
        checkPermissions(permissions, 505);
    }
}
