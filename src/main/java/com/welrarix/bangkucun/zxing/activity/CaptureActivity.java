/*
 * Shows a barcode scanner view, broadcasts the first decoded text as handleDecode_scan with a
 * result extra, and then closes.
 */
package com.welrarix.bangkucun.zxing.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.welrarix.bangkucun.R;

/**
 * 扫码页：扫到的内容以 handleDecode_scan 广播交给 MainActivity
 */
public class CaptureActivity extends AppCompatActivity implements BarcodeCallback {

    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        barcodeView = findViewById(R.id.barcode_view);
        // decodeSingle delivers only one result, so barcodeResult runs once for each opening of
        // this screen.
        barcodeView.decodeSingle(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera runs only while the activity is in front; pause releases it.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        Intent intent = new Intent("handleDecode_scan");
        intent.putExtra("result", result.getText());
        sendBroadcast(intent);
        finish();
    }
}
