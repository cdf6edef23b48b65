/*
 * Drives the CropPhoto Cordova plugin through the `crop` action and answers the activities it
 * starts. The plugin gets a gallery pick, a camera shot or a chooser dialog, then optionally the
 * system cropper. A helper stands in for the other app by writing a JPEG to the file it was
 * pointed at. Each accepted picture must come back as one OK result holding a Base64 JPEG, scaled
 * to fit the optional max/min bounds. Cancelled steps must send nothing.
 */
package com.veldetra.cropphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.alnoro.hangguo.hangguo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CropPhotoTest {
    /**
     * Limits shared by several tests: a side over 100 shrinks the picture and a side under 40
     * grows it, while the aspect ratio is kept.
     */
    private static final String BOUNDS = "\"maxWidth\":100,\"maxHeight\":100,\"minWidth\":40,\"minHeight\":40";
    /**
     * Every result the plugin sends is collected here in order instead of reaching a page.
     */
    private final List<PluginResult> results = new ArrayList<>();
    private hangguo app;
    private ShadowActivity activity;
    private CordovaPlugin plugin;
    private CallbackContext page;

    @Before
    public void startApp() {
        app = Robolectric.buildActivity(hangguo.class, new Intent()).setup().get();
        activity = shadowOf(app);
        CordovaWebView view = (CordovaWebView) app.findViewById(100);
        plugin = view.pluginManager.getPlugin("CropPhoto");
        // The subclass overrides `sendPluginResult`, so results land in `results` and are not
        // delivered to the WebView.
        page = new CallbackContext("CropPhoto1", view) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
    }

    /** The page's cordova.exec(win, fail, "CropPhoto", "crop", [options]); gives the Intent started. */
    private Intent crop(String options) throws JSONException {
        // Cordova passes arguments as a JSON array, so the options object is wrapped as its single
        // element.
        assertTrue(plugin.execute("crop", "[" + options + "]", page));
        // The started Intent is taken off the shadow's queue, so each call sees only the newest
        // request.
        return activity.getNextStartedActivityForResult().intent;
    }

    /** Plays the other app: writes a width x height JPEG where it is asked to. */
    private static Uri picture(Uri where, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // `getPath()` is used as a file path, so `where` must be a `file:` Uri.
        try (FileOutputStream out = new FileOutputStream(where.getPath())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return where;
    }

    /** Width x height of the Base64 JPEG sent to the page. */
    private String sentSize() {
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        // The MIME decoder skips line breaks inside the Base64 text. Removing the result means the
        // next call again expects exactly one new result.
        byte[] jpeg = Base64.getMimeDecoder().decode(results.remove(0).getStrMessage());
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void galleryWithoutCropShrinksLargeAndGrowsSmallPictures() throws Exception {
        Uri file = Uri.parse("file://" + app.getCacheDir() + "/picked.jpg");
        Intent gallery = crop("{\"type\":1," + BOUNDS + "}");
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        assertEquals("image/*", gallery.getType());
        activity.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture(file, 400, 200)));
        // A 400x200 picture within 100x100 is scaled by a quarter to 100x50.
        assertEquals("100x50", sentSize());

        activity.receiveResult(crop("{\"type\":1," + BOUNDS + "}"), Activity.RESULT_OK, new Intent().setData(picture(file, 20, 10)));
        // A 20x10 picture must reach the 40 minimum on its short side, so it is scaled by four to
        // 80x40.
        assertEquals("80x40", sentSize());

        activity.receiveResult(crop("{\"type\":1}"), Activity.RESULT_OK, new Intent().setData(picture(file, 20, 10)));
        // Without bounds the picture is sent at its own size.
        assertEquals("20x10", sentSize());
    }

    @Test
    public void cameraWithCropReadsThumbnailBackScaled() throws Exception {
        // `needCrop` is given as the string "1", and `aspectX`/`aspectY` ask for a 2:1 crop.
        Intent camera = crop("{\"type\":2,\"needCrop\":\"1\",\"aspectX\":2,\"aspectY\":1," + BOUNDS + "}");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.getPath().endsWith("/sku_img/image_sku.jpg"));
        // The camera result carries no data; the plugin goes on with the file it named in
        // EXTRA_OUTPUT.
        activity.receiveResult(camera, Activity.RESULT_OK, null);

        Intent cropper = activity.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", cropper.getAction());
        assertEquals(photo, cropper.getData());
        assertEquals("true", cropper.getStringExtra("crop"));
        assertEquals(2, cropper.getIntExtra("aspectX", 0));
        assertEquals(1, cropper.getIntExtra("aspectY", 0));
        assertTrue(cropper.getBooleanExtra("scale", false));
        // With return-data off, the cropper must write to the thumbnail file instead of returning
        // a bitmap.
        assertFalse(cropper.getBooleanExtra("return-data", true));
        Uri thumbnail = cropper.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(thumbnail.getPath().endsWith("/sku_img/image_sku_thumbnail.jpg"));
        // The cropped 800x400 file is scaled by an eighth to 100x50 before it is sent.
        picture(thumbnail, 800, 400);
        activity.receiveResult(cropper, Activity.RESULT_OK, null);
        assertEquals("100x50", sentSize());
    }

    @Test
    public void cancelledGalleryCameraAndCropSendNothing() throws Exception {
        // A cancelled gallery or camera step must neither send a result nor start another
        // activity.
        activity.receiveResult(crop("{\"type\":1," + BOUNDS + "}"), Activity.RESULT_CANCELED, null);
        activity.receiveResult(crop("{\"type\":2," + BOUNDS + "}"), Activity.RESULT_CANCELED, null);

        activity.receiveResult(crop("{\"type\":2,\"needCrop\":\"1\"," + BOUNDS + "}"), Activity.RESULT_OK, null);
        Intent cropper = activity.getNextStartedActivityForResult().intent;
        // A picture is written here so that only the cancel, and not a missing file, explains the
        // silence.
        picture(cropper.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 200, 200);
        activity.receiveResult(cropper, Activity.RESULT_CANCELED, null);
        assertTrue(results.isEmpty());
        // Null means the cancelled crop started nothing more.
        assertNull(activity.getNextStartedActivityForResult());
    }

    @Test
    public void dialogChoosesGalleryOrCamera() throws Exception {
        // Type 0 shows the chooser instead of starting an activity, and the negative button opens
        // the gallery.
        assertTrue(plugin.execute("crop", "[{\"type\":0}]", page));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("请选择", shadowOf(dialog).getTitle().toString());
        assertEquals("相册", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The main looper is run so that work posted by the click runs before the started activity
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_PICK, activity.getNextStartedActivityForResult().intent.getAction());

        // An options object without `type` also shows the chooser, and its positive button opens
        // the camera.
        assertTrue(plugin.execute("crop", "[{}]", page));
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("拍照", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, activity.getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void noOptionsObjectAnswersErrorAndFalse() throws Exception {
        // An empty argument array makes `execute` return false and send one error result carrying
        // that message.
        assertFalse(plugin.execute("crop", "[]", page));
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        assertEquals("未获取到图片裁剪参数", results.get(0).getStrMessage());
    }
}
