/*
 * Static helpers for the client and the screens, grouped around three jobs: reporting the visit
 * that completes SDK initialisation, preparing pictures for upload and storage, and locating the
 * files for photos and recordings. Every storage path goes through getStoreDir, so photos and
 * recordings make the same choice between external and internal storage, and a recording is named
 * by its message id, so one message always maps to one file.
 */
package com.belralio.mechatlibrary.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.belralio.mechatlibrary.bean.MCVoiceMessage;
import com.belralio.mechatlibrary.callback.MyJsonHttpResponseHandler;
import com.belralio.mechatlibrary.callback.OnInitCallback;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Static helpers for the client and the screens.
 */
public class Utils {
	private static final String TAG = "Utils";
	//图片压缩后的最长边
	private static final int MAX_PIC_SIDE = 1280;

	/**
	 * Hex MD5 of the string. It becomes part of SQLite table names.
	 */
	public static String stringToMD5(String string) {
		try {
			// String.valueOf makes a null argument hash as the text "null" instead of throwing;
			// each byte becomes two lowercase hex digits, so the result is always 32 characters.
			byte[] hash = MessageDigest.getInstance("MD5").digest(String.valueOf(string).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are required on every Java platform, so these checked exceptions are
			// rethrown unchecked rather than returned to callers.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 上报访问。成功时记下该cookie已访问，再调用initCallback.onSuccess；失败时调用
	 * visitCallback.onFailed（由调用者重试初始化），没有visitCallback时调用initCallback.onFailed。
	 * 两个回调都可以为空。
	 */
	public static void visitUrl(Context context, final String cookie, String unitid, final OnInitCallback initCallback,
			final SpManager spManager, final OnInitCallback visitCallback) {
		RequestParams params = new RequestParams();
		params.put("cookie", cookie);
		params.put("unitid", unitid);
		HttpUtils.post(HttpUtils.VISIT_URL, "visit", params, new MyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// A reply that arrives without success set to true goes down the same failure
				// path, with the reason "unknow".
				if (response.optBoolean("success", false)) {
					// Recorded before the callback runs, so the visit is on record by the time the
					// caller goes on.
					spManager.setHasVisit(cookie, true);
					if (initCallback != null) {
						initCallback.onSuccess("initialize SDK success");
					}
				} else {
					onFailure(response, "unknow", "visit refused " + response);
				}
			}

			@Override
			public void onFailure(JSONObject errorResponse, String responseString, String responseWithThrowable) {
				LogUtils.e(TAG, "visitUrl failed " + responseWithThrowable);
				if (visitCallback != null) {
					visitCallback.onFailed(responseString);
				} else if (initCallback != null) {
					initCallback.onFailed(responseString);
				}
			}
		});
	}

	/**
	 * Returns null when there is no picture at the path.
	 */
	public static Bitmap decodeImageFile(String path) {
		// isFile rules out both a missing path and a folder; BitmapFactory.decodeFile can still
		// return null for a file it cannot decode.
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * JPEG bytes of the bitmap, as uploaded.
	 */
	public static byte[] compressImage(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 80 of 100; the bitmap itself is left as it is.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	/**
	 * Scales the bitmap down until its longer side is at most MAX_PIC_SIDE.
	 */
	public static Bitmap compressBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
		// A picture already small enough comes back as the same object, not a copy.
		if (side <= MAX_PIC_SIDE) {
			return bitmap;
		}
		// Both sides are scaled by the same ratio in integer arithmetic; a 4000 by 3000 picture
		// has side 4000 and becomes 1280 by 960.
		return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * MAX_PIC_SIDE / side,
				bitmap.getHeight() * MAX_PIC_SIDE / side, true);
	}

	/**
	 * Saves the bitmap as a JPEG under the picture folder.
	 */
	public static void saveBitmap(Context context, String fileName, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		File dir = new File(getPicStorePath(context));
		// Creates the folder, so the first save works before it exists.
		dir.mkdirs();
		try {
			OutputStream out = new FileOutputStream(new File(dir, fileName));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			LogUtils.e(TAG, "saveBitmap " + e);
		}
	}

	/**
	 * The folder that camera photos go to.
	 */
	public static String getPicStorePath(Context context) {
		return getStoreDir(context, Environment.DIRECTORY_PICTURES).getAbsolutePath();
	}

	/**
	 * Where the recording with this id is made or downloaded to.
	 */
	public static String getVoiceStorePath(Context context, String voiceId) {
		File dir = getStoreDir(context, "voice");
		dir.mkdirs();
		// A voiceId of abc gives a file abc.amr in the voice folder; the folder is made on every
		// call so the recorder or the download can write at once.
		return new File(dir, voiceId + ".amr").getAbsolutePath();
	}

	public static File getVoiceStoreFile(Context context, MCVoiceMessage voiceMessage) {
		// Built from the message id, so the path stays the same across restarts for as long as the
		// id does.
		return new File(getVoiceStorePath(context, voiceMessage.getId()));
	}

	/**
	 * Whether the local recording exists.
	 */
	public static boolean isVoiceFileAvailable(MCVoiceMessage voiceMessage) {
		// Checks only localPath; a file at getVoiceStorePath is not looked for here.
		return voiceMessage.getLocalPath() != null && new File(voiceMessage.getLocalPath()).isFile();
	}

	/**
	 * The file's bytes, or none when it cannot be read.
	 */
	public static byte[] getFileBytes(String path) {
		// A missing file gives an empty array, and a read error gives the bytes read before it.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InputStream in = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			in.close();
		} catch (IOException e) {
			LogUtils.e(TAG, "getFileBytes " + e);
		}
		return out.toByteArray();
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static boolean isNetWork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no network getActiveNetworkInfo returns null, which counts as offline.
		return info != null && info.isConnected();
	}

	//外部存储不可用时使用应用内部目录
	private static File getStoreDir(Context context, String type) {
		// getExternalFilesDir returns null when external storage is not available; the internal
		// folder then keeps the same type name, for example voice under the app's files folder.
		File dir = context.getExternalFilesDir(type);
		return dir != null ? dir : new File(context.getFilesDir(), type);
	}
}
