/*
 * Drives the picture features end to end. These are the page's file chooser, which goes through
 * PictureSelector into a media store Uri, long-press save, URL and base64 downloads, and sharing
 * one or several images. A local HTTP server answers every path with the PNG bytes, and
 * LegacyMediaStore records the app's inserts. Permission requests are granted by hand. Background
 * saves are awaited through toasts or started activities.
 */
package com.welrarix.bangkucun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 6, 7, 14, 15 and 19: pictures. */
public class PicturesTest extends AppTest {
    /**
     * Picture bytes that the local server sends and that saved files are compared with byte for
     * byte.
     */
    static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4//8/AAX+Av4N70a4AAAAAElFTkSuQmCC", Base64.DEFAULT);

    private String server;

    @Before
    public void serveAPictureAndKeepAMediaStore() throws Exception {
        // Every request gets status 200 and the same bytes, whatever the path.
        server = serve(exchange -> {
            exchange.sendResponseHeaders(200, PNG.length);
            exchange.getResponseBody().write(PNG);
            exchange.close();
        });
        // Registered under the media authority, so the app's media store inserts reach
        // LegacyMediaStore.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
    }

    /** The media store as this app (targetSdk 29, legacy storage) has it: takes _data, holds nothing yet. */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Counts inserts, so the returned Uris end in 1, 2, 3 and so on.
         */
        private int inserted;

        public boolean onCreate() { return true; }
        /**
         * Queries return no cursor at all.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        /**
         * Appends the next id to the table Uri, so the first image insert gives
         * EXTERNAL_CONTENT_URI followed by /1.
         */
        public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++inserted); }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Opens the page's file chooser with one accept type and grants the storage request with code
     * 101. It returns the picker launch, which must use request code 188.
     */
    private ShadowActivity.IntentForResult chooseFile(String acceptType, ValueCallback<Uri[]> callback) {
        final String[] types = {acceptType};
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        grantAsked(main, 101);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(188, pick.requestCode);
        return pick;
    }

    @Test
    public void fileChooserAnswersWithThePickedImagesMediaUri() throws Exception {
        List<Uri[]> answers = new ArrayList<>();
        ShadowActivity.IntentForResult pick = chooseFile("image/*", answers::add);
        assertEquals(PictureMimeType.ofImage(), PictureSelectionConfig.getInstance().chooseMode);
        File photo = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.png");
        Files.write(photo.toPath(), PNG);
        LocalMedia media = new LocalMedia();
        // The picked file is reported through its Android Q path field.
        media.setAndroidQToPath(photo.getPath());
        // Replays the picker's OK result carrying that one media item.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(media))));

        Uri uri = answers.get(0)[0];
        // The answer must be a media images Uri: everything before the last slash equals
        // EXTERNAL_CONTENT_URI, and the rest is the inserted id.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), uri.toString().substring(0, uri.toString().lastIndexOf('/')));
        ContentResolver resolver = main.getContentResolver();
        // The app registered the file by its path in the DATA column.
        assertEquals(photo.getPath(), shadowOf(resolver).getInsertStatements().get(0).getContentValues().get(MediaStore.Images.Media.DATA));
    }

    @Test
    public void cancelledVideoPickAnswersNull() {
        List<Uri[]> answers = new ArrayList<>();
        ShadowActivity.IntentForResult pick = chooseFile("video/*", answers::add);
        assertEquals(PictureMimeType.ofVideo(), PictureSelectionConfig.getInstance().chooseMode);
        // A cancel must still answer the chooser exactly once, with null rather than an empty
        // array.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void longPressOnImageSavesIt() throws Exception {
        longPressAndSave();
        // The success toast is "已保存到" followed by the path; substring(4) drops those four
        // characters to leave the file path.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已保存到"));
        assertTrue(new File(ShadowToast.getTextOfLatestToast().substring(4)).isFile());
    }

    @Test
    public void longPressSaveThatCannotWriteSaysSo() throws Exception {
        // a plain file stands where the app's picture folder would be: the picture can't be written
        assertTrue(new File(Environment.getExternalStorageDirectory(), main.getPackageName()).createNewFile());
        longPressAndSave();
        // The failed write surfaces as the "保存失败" toast.
        await(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    private void longPressAndSave() {
        // Makes the web view's hit test report an image at a URL on the local server.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, server + "/a.png"));
        // the web view hands a long press to its listener (under Robolectric no Chromium does it)
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        // The long press first asks for storage with code 100, then shows a confirm dialog whose
        // positive button starts the save.
        grantAsked(main, 100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private File savedPicture() throws Exception {
        // Waits for the success toast, then requires exactly one file in the pictures folder.
        await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = new File(new PicturesDirHelper(main).getPicturesDir(true)).listFiles();
        assertEquals(1, saved.length);
        return saved[0];
    }

    @Test
    public void pictureIsDownloadedToTheUsersPictures() throws Exception {
        bridge.callAndroidDownloadImg(server + "/goods.png");
        // The URL download waits on permission code 105, and the base64 save uses 107.
        grant(105);
        assertArrayEquals(PNG, Files.readAllBytes(savedPicture().toPath()));
    }

    @Test
    public void base64PictureIsSaved() throws Exception {
        bridge.callAndroidDownloadBase64Img("data:image/png;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP));
        grant(107);
        // The data URL prefix is stripped before decoding, so the saved bytes equal PNG.
        assertArrayEquals(PNG, Files.readAllBytes(savedPicture().toPath()));
    }

    @Test
    public void picturesAreSharedThroughTheShareSheet() throws Exception {
        bridge.sharingForAndroid(server + "/one.png");
        // The single share asks with code 103, and the multi share with 108.
        grant(103);
        // The download runs in the background, so the test waits until the chooser has been
        // started.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The started activity is the chooser; the share intent itself sits in its EXTRA_INTENT.
        Intent one = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertNotNull(one.getParcelableExtra(Intent.EXTRA_STREAM));

        bridge.sharingMultiImgsForAndroid("[\"" + server + "/one.png\",\"" + server + "/two.png\"]");
        grant(108);
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent several = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        // Two URLs give ACTION_SEND_MULTIPLE with both Uris.
        assertEquals(2, several.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }
}
