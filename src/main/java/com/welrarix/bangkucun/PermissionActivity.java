package com.welrarix.bangkucun;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class PermissionActivity extends BaseActivity {

    private String resultData;
    private String[] permissions;

    @Override
    public void onPermissionDenied(int requestCode) {
        super.onPermissionDenied(requestCode);
        androidx.appcompat.app.c_2.a_2 builder = new androidx.appcompat.app.c_2.a_2(this);
        builder.b("提示信息");
        builder.a("无法获取权限");
        builder.a("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
                PermissionActivity.this.finish();
            }
        });
        builder.b("再次获取", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
                checkPermissions(permissions, 505);
            }
        });
        androidx.appcompat.app.c_2 create = builder.c();
        create.b(-2).setTextColor(a.h.e.b_2.a(this, R.color.black));
        create.b(-1).setTextColor(a.h.e.b_2.a(this, R.color.colorAccent));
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
        checkPermissions(permissions, 505);
    }
}
