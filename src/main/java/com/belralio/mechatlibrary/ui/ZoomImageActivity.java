/*
 * Shows a picture full screen from the "picUrl" intent extra and lets the user zoom it, close it,
 * or save it as a JPEG under the external storage Pictures folder. onCreate resolves the layout,
 * views and toast strings by name through MResource, then asks the shared ImageLoader to load the
 * picture into the ImageView. A PhotoViewAttacher is attached only when loading completes, so
 * pinch zoom and tap-to-close start working only after the image arrives. The save button passes
 * the view's drawing cache to storeInSD, which writes the file and reports the outcome with a
 * toast.
 */
package com.belralio.mechatlibrary.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.belralio.mechatlibrary.utils.MResource;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ZoomImageActivity extends Activity {
	private PhotoViewAttacher mAttacher;
	private ImageView picIv;
	private View backbtn;
	private View saveBtn;
	/**
	 * Kept apart from FILE_DIR because the success toast shows only this relative part after the
	 * message text.
	 */
	private final String DETAIL_DIR = "/Pictures/MeChat";
	private final String FILE_DIR = Environment.getExternalStorageDirectory() + DETAIL_DIR;

	/**
	 * Resource ids are looked up by name, and a value of 0 means the string is absent; each toast
	 * is skipped in that case.
	 */
	private int saveSucId;
	private int saveFailedId;
	private int noSDcardId;
	private ImageLoader imageLoader;

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(MResource.getIdByName(this, "layout", "mc_zoom_image_activity"));
		saveSucId = MResource.getIdByName(this, "string", "mc_save_pic_suc");
		saveFailedId = MResource.getIdByName(this, "string", "mc_save_pic_failed");
		noSDcardId = MResource.getIdByName(this, "string", "mc_save_pic_no_sdcard");

		picIv = (ImageView) findViewById(MResource.getIdByName(this, "id", "pic_iv"));
		// Enabling the drawing cache lets the save button take the bitmap as currently rendered,
		// so the saved file reflects the view's size and current zoom rather than the downloaded
		// original.
		picIv.setDrawingCacheEnabled(true);
		backbtn = findViewById(MResource.getIdByName(this, "id", "chat_back"));
		saveBtn = findViewById(MResource.getIdByName(this, "id", "save_btn"));
		backbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ZoomImageActivity.this.finish();
			}
		});
		// The layout may have no save button, and then saving is not offered.
		if (saveBtn != null) {
			saveBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					storeInSD(picIv.getDrawingCache());
				}
			});
		}

		imageLoader = ImageLoader.getInstance();

		String picUrl = getIntent().getStringExtra("picUrl");

		imageLoader.displayImage(picUrl, picIv, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				// 下载完成后，实例化PhotoViewAttacher
				mAttacher = new PhotoViewAttacher(picIv);
				mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

					@Override
					public void onViewTap(View view, float x, float y) {
						// 点击后退出该activity
						ZoomImageActivity.this.finish();
					}
				});
			}
		});

	}

	private void storeInSD(Bitmap bitmap) {

		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			File dir = new File(FILE_DIR);

			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Naming by the current milliseconds gives each save a new file, so repeated saves do
			// not overwrite each other unless two land in the same millisecond.
			File imageFile = new File(dir, System.currentTimeMillis() + ".jpg");

			try
			{
				imageFile.createNewFile();
				// The stream is closed even when compress throws.
				try (FileOutputStream fos = new FileOutputStream(imageFile)) {
					// Quality 100 is the highest JPEG setting.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
				}
				if (saveSucId != 0) {
					Toast.makeText(ZoomImageActivity.this, getResources().getString(saveSucId) + DETAIL_DIR, Toast.LENGTH_LONG).show();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				if (saveFailedId != 0) {
					Toast.makeText(ZoomImageActivity.this, saveFailedId, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			if (noSDcardId != 0) {
				Toast.makeText(ZoomImageActivity.this, noSDcardId, Toast.LENGTH_LONG).show();
			}
		}
	}
}
