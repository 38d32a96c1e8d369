/*
 * Saves a picture into the pictures folder and starts a media scan for it. Both public entry
 * points only wrap their byte source in a Callable. The private save runs that Callable on an IO
 * thread, writes the bytes, starts the scan, and then reports the File, or the error message, to
 * the callback on the main thread. The static fetch and write are also called by ImagePathHandler.
 */
package com.welrarix.bangkucun;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 把网络图片或 base64 图片存进用户的图片目录，并通知图库
 */
public class ImageSaver {

    /**
     * Exactly one of these is called for each save, and always on the main thread.
     */
    public interface SaveCallback {
        void onSuccess(SaveResult result);

        void onFailure(String message);
    }

    public static class SaveResult {
        public final File file;

        SaveResult(File file) {
            this.file = file;
        }
    }

    private static final OkHttpClient client = new OkHttpClient();

    private Context context;

    public ImageSaver(Context context) {
        this.context = context;
    }

    public void download(final String url, SaveCallback callback) {
        save(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return fetch(url);
            }
        }, callback);
    }

    /**
     * @param data base64 图片，可带 data:image/…;base64, 前缀
     */
    public void save(final String data, SaveCallback callback) {
        save(new Callable<byte[]>() {
            @Override
            public byte[] call() {
                // Everything after the first comma is decoded, so
                // "data:image/png;base64,<payload>" decodes only <payload>. With no comma, indexOf
                // gives -1 and the whole string is decoded. Malformed base64 throws inside the
                // Callable and ends in onFailure.
                return Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
            }
        }, callback);
    }

    private void save(final Callable<byte[]> picture, final SaveCallback callback) {
        Observable.fromCallable(new Callable<File>() {
            @Override
            public File call() throws Exception {
                // The byte source is called here, so a network download also runs off the main
                // thread.
                File file = write(picture.call(), new PicturesDirHelper(context).getPicturesDir(true));
                // The scan is started without waiting for it, so the file is reported before the
                // gallery has indexed it.
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
                return file;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<File>() {
            @Override
            public void accept(File file) {
                callback.onSuccess(new SaveResult(file));
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                // A throwable without a message is reported as the text "null".
                callback.onFailure(String.valueOf(e.getMessage()));
            }
        });
    }

    static byte[] fetch(String url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                // Any non-2xx answer fails with a message such as "HTTP 404 <url>";
                // try-with-resources closes the response either way.
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            return response.body().bytes();
        }
    }

    static File write(byte[] picture, String dir) throws IOException {
        // The name is the current millis plus a unique suffix, and it always ends in .png whatever
        // the bytes are. createTempFile throws IOException when dir does not exist or is not a
        // directory.
        File file = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".png", new File(dir));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(picture);
        }
        return file;
    }
}
