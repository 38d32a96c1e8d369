/*
 * Shares web images through the system share sheet. On an IO thread, each URL is downloaded with
 * ImageSaver.fetch, written to a folder from PicturesDirHelper and turned into a media Uri, in
 * list order. Then, on the main thread, the collected Uris go into one chooser intent. The batch
 * succeeds or fails as a whole.
 */
package com.welrarix.bangkucun;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * 把要分享的网络图片取到缓存图片目录，再用系统分享面板分享
 */
public class ImagePathHandler {
    private Context context;

    public ImagePathHandler(Context context) {
        this.context = context;
    }

    public void handlePaths(final List<String> paths) {
        Observable.create(new ObservableOnSubscribe<ArrayList<Uri>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<Uri>> emitter) throws Exception {
                String dir = new PicturesDirHelper(context).getPicturesDir(false);
                ArrayList<Uri> uris = new ArrayList<>();
                // Any fetch or write that throws ends the stream with an error, so one bad URL
                // means nothing is shared and only the failure toast appears.
                for (String path : paths) {
                    File file = ImageSaver.write(ImageSaver.fetch(path), dir);
                    uris.add(MainActivity.getMediaUri(context, file, "image"));
                }
                emitter.onNext(uris);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ArrayList<Uri>>() {
            @Override
            public void accept(ArrayList<Uri> uris) {
                // One Uri uses ACTION_SEND with a single stream extra. Any other count uses
                // ACTION_SEND_MULTIPLE with the whole list, so two URLs give a two-element
                // EXTRA_STREAM list.
                Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                if (uris.size() == 1) {
                    intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                // Lets the app that receives the intent read the content Uris it is handed.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(intent, "分享"));
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                ToastUtil.show(context, "图片获取失败");
            }
        });
    }
}
