/*
 * Robolectric tests for QR scanning and video upload through the bridge, using the same inherited
 * fixtures as ShellTest. The scan test builds CaptureActivity itself from the intent MainActivity
 * started, then hands it a decoded result. The upload helper starts a local HTTP server with
 * serve, sends a bridge upload request and grants its permission. It then makes the picker's
 * choice through PictureSelectionConfig's static listener and waits for the page callback. Each
 * upload test therefore only states the server's answer and the script it expects.
 */
package com.welrarix.bangkucun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.welrarix.bangkucun.zxing.activity.CaptureActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 10, 17 and 18: QR scan and video upload. */
public class UploadScanTest extends AppTest {

    @Test
    public void scannedCodeReachesThePage() {
        bridge.call_qr_andriod();
        // Robolectric does not launch started activities, so the scanner intent is taken from the
        // shadow and built by hand.
        grant(104);
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // the camera is a device: the decoder's result is handed to the screen's own callback
        capture.barcodeResult(new BarcodeResult(new Result(HOME + "/coupon/9", null, null, BarcodeFormat.QR_CODE), null));
        // Handing over a result finishes the scanner and sends the decoded text to the page
        // through qr_text.
        assertTrue(capture.isFinishing());
        assertEquals("qr_text('" + HOME + "/coupon/9')", lastJs());
    }

    /** The page asks for a video upload; the user picks one; returns what the upload server received. */
    private String upload(String successCode, String answer, boolean qiniu) throws Exception {
        final AtomicReference<String> received = new AtomicReference<>();
        String server = serve(exchange -> {
            // ISO-8859-1 maps every byte to one char, so the multipart body, file bytes included,
            // can be searched as text.
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        String request = "{\"host\":\"" + server + "/upload\",\"key\":\"file\",\"token\":\"t0k\",\"successCode\":\"" + successCode + "\"}";
        if (qiniu) {
            bridge.callChooseVideoFromAndroidQN(request);
            grant(111);
        } else {
            bridge.callChooseVideoFromAndroid(request);
            grant(110);
        }
        // Before anything is picked, the picker must already be set to choose videos only.
        assertEquals(PictureMimeType.ofVideo(), PictureSelectionConfig.getInstance().chooseMode);
        File video = new File(main.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), "video-bytes".getBytes(StandardCharsets.UTF_8));
        LocalMedia media = new LocalMedia();
        media.setAndroidQToPath(video.getPath());
        // Calling the picker's static result listener with one LocalMedia, whose Android Q path is
        // the file above, acts as the user's choice.
        PictureSelectionConfig.listener.onResult(Collections.singletonList(media));
        // uploaded() runs as soon as a file is chosen, before the post answers. await then waits
        // until a later script replaces it, and that script is the upload's result.
        assertEquals("uploaded()", shadowOf(webView).getLastEvaluatedJavascript());
        await(() -> !"uploaded()".equals(lastJs()));
        assertTrue(received.get().contains("name=\"file\"; filename=\"clip.mp4\""));
        assertTrue(received.get().contains("video-bytes"));
        assertTrue(received.get().matches("(?s).*name=\"token\".*t0k.*"));
        return lastJs();
    }

    @Test
    public void uploadedVideoUrlReachesThePage() throws Exception {
        String js = upload("", "{\"code\":\"0\",\"msg\":\"ok\",\"data\":{\"video\":\"https://cdn.example/v.mp4\"}}", false);
        assertEquals("chooseVideoCallback('https://cdn.example/v.mp4','ok')", js);
    }

    @Test
    public void uploadAnswerWithAnotherCodeGivesNoUrl() throws Exception {
        // When successCode is 200, an answer coded 0 yields no URL; its msg still reaches the
        // page.
        String js = upload("200", "{\"code\":\"0\",\"msg\":\"too big\"}", false);
        assertEquals("chooseVideoCallback('','too big')", js);
    }

    @Test
    public void qiniuUploadHandsTheWholeAnswerToThePage() throws Exception {
        // The QN variant passes the answer body unparsed as one single-quoted argument, whose
        // double quotes need no escaping.
        String js = upload("", "{\"key\":\"v.mp4\"}", true);
        assertEquals("chooseVideoCallbackQN('{\"key\":\"v.mp4\"}')", js);
    }
}
