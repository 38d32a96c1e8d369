/*
 * Asks the user to confirm saving a remote image, then loads the URL into a Bitmap with Glide and
 * writes it as a PNG, named by the current time in milliseconds, under a folder named after the
 * package on external storage. After a successful write it starts a media scan on the new file so
 * galleries can list it, and toasts the saved path. A failed write toasts a failure and skips the
 * scan.
 */
package com.welrarix.bangkucun;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageDownloader {
    /**
     * Holds the connection that the scan client reaches from its callbacks; each call to
     * scanMediaFile replaces it.
     */
    private MediaScannerConnection mediaScanner;
    private Context context;

    public ImageDownloader(Context context) {
        this.context = context;
    }

    private void scanMediaFile(String path) {
        MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                mediaScanner.scanFile(path, null);
            }

            @Override
            public void onScanCompleted(String s, Uri uri) {
                mediaScanner.disconnect();
            }
        };
        // The field is assigned before connect because both callbacks reach the connection through
        // it. The scan starts once connected and the connection is closed when the file has been
        // indexed.
        mediaScanner = new MediaScannerConnection(context, client);
        mediaScanner.connect();
    }

    public void showSaveImageDialog(final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setMessage("要保存图片吗？");
        builder.setTitle(" ");
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.e("================", "onLongClick: " + url);
                Glide.with(context).asBitmap().load(url).into(new SimpleTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        File file = new File(Environment.getExternalStorageDirectory(), "/" + context.getPackageName());
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        // Passing append as false means a file with the same millisecond name is
                        // overwritten rather than extended.
                        File picture = new File(file.getAbsolutePath(), System.currentTimeMillis() + ".png");
                        try (FileOutputStream out = new FileOutputStream(picture, false)) {
                            // PNG is lossless, so the quality of 100 has no effect. A false return
                            // is turned into an IOException so that it takes the same
                            // toast-and-return path as a stream error.
                            if (resource.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                                out.flush();
                                out.close();
                            } else {
                                throw new IOException("图片写入失败");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.show(context, "保存失败");
                            return;
                        }
                        scanMediaFile(picture.getAbsolutePath());
                        ToastUtil.show(context, "已保存到" + picture.getAbsolutePath());
                    }
                });
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
