/*
 * Shows a local 200 by 100 JPEG in ZoomImageActivity under Robolectric and checks saving, zooming
 * and closing in one run. The save button is pressed with storage mounted and then unmounted. A
 * double tap must raise the horizontal scale of the image matrix, and a single tap must finish the
 * activity.
 */
package com.belralio.mechatlibrary;

import static com.belralio.mechatlibrary.ServerHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.belralio.mechatlibrary.ui.ZoomImageActivity;
import com.belralio.mechatlibrary.utils.MResource;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The image screen shows a picture full screen, zooms it, saves it as a JPEG and closes
 * on a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoomImageActivityTest {

    @Before
    public void setUp() throws Exception {
        // Also destroys any ImageLoader left by an earlier test, so the init below takes effect.
        ServerHarness.reset();
    }

    /**
     * DOWN and UP share one timestamp. The main looper clock then moves 100 ms, so work the view
     * posts with a delay can run between taps.
     */
    private void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * getValues fills the 3x3 matrix in row-major order, and MSCALE_X is the horizontal scale,
     * which is 1 for an unscaled picture.
     */
    private float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void showsZoomsSavesAndClosesOnTap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        File picture = ServerHarness.jpeg(new File(app.getCacheDir(), "shown.jpg"), 200, 100);
        Intent intent = new Intent(app, ZoomImageActivity.class).putExtra("picUrl", "file://" + picture.getPath());
        ZoomImageActivity activity = Robolectric.buildActivity(ZoomImageActivity.class, intent).setup().get();
        ImageView picIv = activity.findViewById(MResource.getIdByName(app, "id", "pic_iv"));
        // The switch to the MATRIX scale type signals that the picture has been placed, so the
        // save and scale checks below see a laid-out image.
        waitFor(() -> picIv.getScaleType() == ImageView.ScaleType.MATRIX);

        activity.findViewById(MResource.getIdByName(app, "id", "save_btn")).performClick();
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/MeChat").listFiles();
        assertEquals(1, saved.length);
        // Ties the saved JPEG's width to the view's width rather than to the 200-pixel source.
        assertEquals(picIv.getWidth(), ImageIO.read(saved[0]).getWidth());
        assertEquals("图片已保存到/Pictures/MeChat", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.findViewById(MResource.getIdByName(app, "id", "save_btn")).performClick();
        assertEquals("没有SD卡，无法保存图片", ShadowToast.getTextOfLatestToast());
        // With storage unmounted, the second press must only show a toast, so the folder still
        // holds exactly one file.
        assertEquals(1, saved[0].getParentFile().listFiles().length);

        float fitted = scale(picIv);
        tap(picIv, 100, 100);
        // Two taps in a row form a double tap, and the one-second idle below lets the zoom finish
        // before the scale is read.
        tap(picIv, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(scale(picIv) > fitted);

        // A lone tap must close the screen; the idle lets any delayed handling of the tap run
        // before isFinishing is checked.
        tap(picIv, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }
}
