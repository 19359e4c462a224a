/*
 * Collects static helpers for an app that keeps notifications: bitmap conversion and color
 * analysis, cache files for notification images, permission checks, package and resource lookups,
 * time and size formatting, and objects stored as JSON in preferences. Sharing goes through
 * private AsyncTask classes that follow one order. onPreExecute shows a spinner dialog on the UI
 * thread. doInBackground builds the send Intent and writes any images to the cache through
 * saveImage. onPostExecute opens the system chooser (for a file, only if it still exists) and
 * dismisses the dialog. The share tasks reuse fixed cache file names, so a later share overwrites
 * the images written by an earlier one.
 */
package com.rb.notifykeeper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.palette.graphics.Palette;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rb.notifykeeper.activities.SplashActivity;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.model.NMessage;
import com.rb.notifykeeper.model.NPerson;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.model.menu.MSettings;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xdroid.core.Global;
import xdroid.toaster.Toaster;

/**
 * Every member is static, and the nested task classes are static too, so nothing here holds an
 * instance of Utils.
 */
public class Utils {
	final public static int REQUEST_EXTERNAL_STORAGE = 9001;
	final public static int REQUEST_EXTERNAL_STORAGE_WRITE = 9002;
	final public static int REQUEST_EXTERNAL_STORAGE_READ = 9003;
	private static String LOG_TAG = "Utils";
	/**
	 * Formats 24-hour time followed by day.month.year; ShareSummaryTask uses it for a
	 * notification's post time, and like sdfTime it is one shared instance for all callers.
	 */
	@SuppressLint("SimpleDateFormat")
	public static SimpleDateFormat sdfTimeDate = new SimpleDateFormat("HH:mm dd.MM.yyyy");
	@SuppressLint("SimpleDateFormat")
	public static SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
	public static SimpleDateFormat sdfTimeDetail = new SimpleDateFormat("HH:mm:ssssss dd.MM.yyyy");
	/**
	 * Lists only the read permission, so passing this array to checkAndRequestPermissions or
	 * isPermissionGranted checks read access alone.
	 */
	public static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE};

	/**
	 * Parses a raw JSON array resource into settings rows appended to list. Each element must have
	 * id, layout_id and type. "category" and "info" also read title, "item" reads title, subtitle,
	 * icon, switchExist, switchOn and blocked, and any other type keeps empty strings for all of
	 * these. A missing key or bad JSON throws JSONException, which is only logged, so rows parsed
	 * before the failure stay in list and the remaining elements are dropped.
	 */
	static public void addItemsFromJSONRAW(List<MSettings> list, int resId) {
		try {
			// get JSONArray from raw JSON resource
			String inputString = Utils.readJSONDataFromFile(resId);
			JSONArray jsonArray = new JSONArray(inputString);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemObject = jsonArray.getJSONObject(i);
				String id = itemObject.getString("id");
				String layout_id = itemObject.getString("layout_id");
				String type = itemObject.getString("type");
				String title = "";
				String subtitle = "";
				String icon = "";
				String switchExist = "";
				String switchOn = "";
				String blocked = "";
				switch (type) {
					case "category":
					case "info":
						title = itemObject.getString("title");
						break;
					case "item":
						title = itemObject.getString("title");
						subtitle = itemObject.getString("subtitle");
						icon = itemObject.getString("icon");
						switchExist = itemObject.getString("switchExist");
						switchOn = itemObject.getString("switchOn");
						blocked = itemObject.getString("blocked");
						break;
				}
				list.add(new MSettings(id, layout_id, type, title, subtitle, icon, switchExist, switchOn, blocked));
			}
		} catch (JSONException | IOException e) {
			Log.d(LOG_TAG, "addItemsFromJSON: ", e);
		}
	}

	/**
	 * Always encodes as PNG, which is lossless, so quality does not change the output; a null
	 * bitmap yields an empty array rather than null.
	 */
	static public byte[] bitmap2bytes(Bitmap bitmap, int quality) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if (bitmap != null) bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream);
		return stream.toByteArray();
	}

	/**
	 * Returns null for null input; BitmapFactory also returns null when the bytes cannot be
	 * decoded.
	 */
	static public Bitmap bytes2Bitmap(byte[] image) {
		return image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
	}

    /**
     * Decodes on an AsyncTask worker thread and calls listener.onComplete from onPostExecute,
     * which runs on the UI thread.
     */
    public static void bytes2BitmapAsync(byte[] bytes, OnUtilsBitmapListener listener) {
	    new BytesToBitmapTask(bytes, listener).execute();
    }

    /**
     * Results are summed because PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so any
     * denied permission makes the sum non-zero. With two permissions and one denied, 0 + (-1) =
     * -1, and the whole array is requested again, granted ones included.
     */
    public static void checkAndRequestPermissions(Activity activity, String[] permissions, int permissionCode) {
		try {
			int permissionCheck;
			permissionCheck = 0;
			for (String permission : permissions) permissionCheck += ContextCompat.checkSelfPermission(activity, permission);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED)
				ActivityCompat.requestPermissions(activity,permissions,permissionCode);
        } catch (NullPointerException e) {
		    e.printStackTrace();
        }
	}

	/**
	 * Puts text on the clipboard as plain text under the given label, then toasts the
	 * copied_to_clipboard string.
	 */
	public static void copyToClipboard(String label, String text, Context context) {
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(label, text);
		clipboard.setPrimaryClip(clip);
		Toaster.toast(context.getResources().getString(R.string.copied_to_clipboard));
	}

	/**
	 * The cache file name is "bigPicture-" plus the notification ID, so each notification maps to
	 * one file. Bytes are written only while the file is empty, so later calls reuse the stored
	 * image. An I/O error is printed and the file is still returned, possibly empty.
	 */
	public static File createBigImageInCache(AppCompatActivity activity, Notifi notifi) {
		File bpFile = new File(activity.getCacheDir() +
				File.separator + "bigPicture" + "-" + notifi.getNotifiID());
		try {
			if (!bpFile.exists())bpFile.createNewFile();
			if (bpFile.exists() && bpFile.length() == 0) {
				try (OutputStream output = new FileOutputStream(bpFile)) {
					output.write(notifi.getBigPicture());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bpFile;
	}

	/**
	 * Limits a share chooser to apps that handle a mailto SENDTO intent. For each such app, a copy
	 * of source pinned to that package is made. The first copy becomes the chooser's main target
	 * and the rest go in EXTRA_INITIAL_INTENTS. If no mail app is found, a plain chooser over
	 * source is returned.
	 */
	public static Intent createEmailOnlyChooserIntent(Intent source,
	                                           CharSequence chooserTitle,Context context) {
		Stack<Intent> intents = new Stack<>();
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", "info@domain.com", null));
		List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(i, 0);

		for(ResolveInfo ri : activities) {
			Intent target = new Intent(source);
			target.setPackage(ri.activityInfo.packageName);
			intents.add(target);
		}

		if(!intents.isEmpty()) {
			// remove(0) takes the bottom of the Stack, which is the first package added, so the
			// order returned by queryIntentActivities is kept.
			Intent chooserIntent = Intent.createChooser(intents.remove(0), chooserTitle);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
			return chooserIntent;
		} else {
			return Intent.createChooser(source, chooserTitle);
		}
	}

	/**
	 * Works like createBigImageInCache but stores the large icon under the "large-" prefix, again
	 * writing only into an empty file.
	 */
	public static File createLargeImageInCache(AppCompatActivity activity, Notifi notifi) {
		File liFile = new File(activity.getCacheDir() +
				File.separator + "large" + "-" + notifi.getNotifiID());
		try {
			if (!liFile.exists())liFile.createNewFile();
			if (liFile.exists() && liFile.length() == 0) {
				try (OutputStream output = new FileOutputStream(liFile)) {
					output.write(notifi.getLargeIcon());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return liFile;
	}

	/**
	 * Uses Global's resources, so no Context is passed in; the result is truncated, e.g. 10 dp at
	 * density 2.75 gives 27.5 and returns 27.
	 */
	public static int dpToPx(float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, Global.getResources().getDisplayMetrics());
	}

	/**
	 * Sets bounds in the same coordinates as the view's getTop and getLeft, centering the drawable
	 * vertically and using the vertical gap as the side margin. Example: a view 48 px tall and a
	 * 24x24 icon give a margin of 12. With RIGHT true the icon spans from getRight() - 36 to
	 * getRight() - 12; otherwise it spans from getLeft() + 12 to getLeft() + 36.
	 */
	public static Drawable drawIcon(Drawable drawable, View view,boolean RIGHT) {

		//calculate x,y coordinates
		int margin = (view.getHeight() - drawable.getIntrinsicHeight()) / 2;

		int top = view.getTop() + (view.getHeight() - drawable.getIntrinsicHeight()) / 2;
		int bottom = top + drawable.getIntrinsicHeight();

		if (RIGHT) {
			int left = view.getRight() - margin - drawable.getIntrinsicWidth();
			int right = view.getRight() - margin;
			drawable.setBounds(left, top, right, bottom);
		} else {
			int right = view.getLeft() + margin + drawable.getIntrinsicWidth();
			drawable.setBounds(view.getLeft() + margin, top, right, bottom);
		}

		return drawable;
	}

	/**
	 * A BitmapDrawable that holds a bitmap returns that same bitmap rather than a drawn copy.
	 * Other drawables are drawn into a new ARGB_8888 bitmap at their intrinsic size. A drawable
	 * without a positive intrinsic size, such as one reporting -1, gets a 1x1 bitmap. Null input
	 * returns null.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;

		if (drawable != null) {
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				if(bitmapDrawable.getBitmap() != null) {
					return bitmapDrawable.getBitmap();
				}
			}

			if(drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			} else {
				bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
			}

			Canvas canvas = new Canvas(bitmap);
			// Bounds must match the canvas, or the drawable would draw at whatever bounds it had
			// before.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

    /**
     * Runs the same conversion as drawableToBitmap on a worker thread and hands the result to
     * listener on the UI thread.
     */
    public static void drawableToBitmapAsync(Drawable drawable, OnUtilsBitmapListener listener) {
        new DrawableToBitmapTask(drawable, listener).execute();
    }

	/**
	 * Walks directories depth-first and matches by name suffix, so name ".zip" matches every zip
	 * file at any depth below file. listFiles gives null for a non-directory or unreadable folder,
	 * which yields an empty list.
	 */
	public static List<File> findFile(String name, File file) {
		List<File> list = new ArrayList<File>();
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files) {
				if (f.isDirectory())
					list.addAll(findFile(name, f));
				else if (f.getName().endsWith(name))
					list.add(f);
			}
		return list;
	}

	/**
	 * Palette generation is asynchronous. When the dominant color (white if none is found) counts
	 * as bright for isBrightColor, the image is darkened with a multiply filter in colorSubtext.
	 * Otherwise the view is left unchanged.
	 */
	public static void fixImageColorByPallet(Bitmap bitmap , final ImageView imageView, final Context context){
		try {
			Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
				@Override
				public void onGenerated(Palette palette) {
					int colorBackground = palette.getDominantColor(ContextCompat.getColor(context,R.color.white));
					if (isBrightColor(colorBackground))
						imageView.setColorFilter(ContextCompat.getColor(context,R.color.colorSubtext), PorterDuff.Mode.MULTIPLY);
				}
			});
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the package is not installed.
	 */
	public static Drawable getAppIcon(String packageName, Context context) {
		Drawable icon = null;
		try {
			icon = context.getPackageManager().getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return icon;
	}

	/**
	 * Returns "???" when the package is not installed.
	 */
	public static String getAppName(String packageName, Context context) {
        ApplicationInfo appInfo;
        PackageManager packageManager = context.getPackageManager();
        try {
            appInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            appInfo = null;
        }
        return (String) ((appInfo != null) ? packageManager.getApplicationLabel(appInfo) : "???");
	}

	/**
	 * Tints a mutable ARGB_4444 copy with color through a SRC_IN filter, which keeps the image's
	 * alpha and replaces its color.
	 */
	@Deprecated
	public static Bitmap getDarkImageLarge (Bitmap img, int color) {
		Bitmap pImg = Bitmap.createBitmap(img).copy(Bitmap.Config.ARGB_4444, true);
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		Canvas c = new Canvas(pImg);
		c.drawBitmap(pImg, 0, 0, paint);
		return pImg;
	}

	/**
	 * Same tint as getDarkImageLarge.
	 */
	@Deprecated
	public static Bitmap getDarkImageSmall (Bitmap img, int color) {
		Bitmap pImg = Bitmap.createBitmap(img).copy(Bitmap.Config.ARGB_4444, true);
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		Canvas c = new Canvas(pImg);
		c.drawBitmap(pImg, 0, 0, paint);
		return pImg;
	}

	/**
	 * Averages each channel over all pixels. The sums are longs because large images overflow an
	 * int: 4000 x 4000 x 255 is about 4.08 billion. Example: one pure red and one pure blue pixel
	 * average to (127, 0, 127). Without alpha the result is opaque. Null returns 0, which is
	 * Color.TRANSPARENT.
	 */
	public static int getDominantColorAccurate(Bitmap bitmap) {
		if(bitmap == null) return 0;
		long redBucket = 0;
		long greenBucket = 0;
		long blueBucket = 0;
		long alphaBucket = 0;
		boolean hasAlpha = bitmap.hasAlpha();
		int pixelCount = bitmap.getWidth() * bitmap.getHeight();
		int[] pixels = new int[pixelCount];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

		for(int y = 0, h = bitmap.getHeight(); y < h; y++)
		{
			for(int x = 0, w = bitmap.getWidth(); x < w; x++)
			{
				// x + y * w matches the stride passed to getPixels, which was the bitmap width.
				int pixel = pixels[x + y * w];
				redBucket += (pixel >> 16) & 0xFF;
				greenBucket += (pixel >> 8) & 0xFF;
				blueBucket += pixel & 0xFF;
				// The unsigned shift keeps alpha in 0..255; a signed shift would go negative for
				// alpha of 128 or more.
				if(hasAlpha) alphaBucket += (pixel >>> 24);
			}
		}
		return Color.argb(
				(hasAlpha) ? (int) (alphaBucket / pixelCount) : 255,
				(int) (redBucket / pixelCount),
				(int) (greenBucket / pixelCount),
				(int) (blueBucket / pixelCount));
	}

	/**
	 * Lets filtered scaling blend the whole image into one pixel, which is cheaper but rougher
	 * than getDominantColorAccurate. Null returns -1, which as a color is opaque white, so
	 * isImageLightFast(null) is true.
	 */
	public static int getDominantColorFast(Bitmap bitmap) {
		if(bitmap == null) return -1;
		Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
		final int color = newBitmap.getPixel(0, 0);
		newBitmap.recycle();
		return color;
	}

    /**
     * Falls back to ic_blank when name matches no drawable: getIdentifier then returns 0, and
     * getDrawable(0) throws NotFoundException.
     */
    public static Drawable getDrawableByName(Context context, String name) {
        Drawable ico = context.getResources().getDrawable(R.drawable.ic_blank);
        try {
            ico = context.getResources().getDrawable(context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return ico;
    }

    public static String getFileSizeBytes(File file) {
       return file.length() + " bytes";
    }

	public static String getFileSizeKiloBytes(File file) {
		// Rounds to two decimals: 2560 bytes gives 2.5, printed as "2.5  Kb" with two spaces.
		return Math.round((double) file.length() / 1024 * 100.0) / 100.0 + "  Kb";
	}

	public static String getFileSizeMegaBytes(File file) {
		// Example: 1,572,864 bytes is 1.5 Mb.
		return  Math.round((double) file.length() / (1024 * 1024) * 100.0) / 100.0 + " Mb";
	}

	public static String getFileSizeMegaBytes(long size) {
		return  Math.round((double) size / (1024 * 1024) * 100.0) / 100.0 + " Mb";
	}

	/**
	 * Bytes available to the app: block size times available blocks.
	 */
	public static long getFreeSpace(File location) {
		StatFs stats = new StatFs(location.getPath());
		return stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
	}

	/**
	 * Reads a map written by saveObject under key. The TypeToken keeps the generic types, so JSON
	 * object keys are parsed back to Long.
	 */
	public static HashMap<Long, String> getHashMap(String key, AppCompatActivity activity) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		Gson gson = new Gson();
		String json = pref.getString(key, "");
		Type type = new TypeToken<HashMap<Long, String>>(){}.getType();
		return gson.fromJson(json, type);
	}

	/**
	 * Linear scan that returns the key of the first entry, in iteration order, whose value equals
	 * value. With duplicate values the first one met wins, and a null value or no match returns
	 * null.
	 */
	public static <K,V> K getKey(Map<K,V> map,V value) {
		for(Map.Entry<K,V> entry : map.entrySet()) {
			if(value == null || entry == null) continue;
			try {
				if(value.equals(entry.getValue())) return entry.getKey();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Lets notification text be trimmed and tested without null checks.
	 */
	public static String getNotNullString(CharSequence string) {
		return string == null ? "" : string.toString();
	}

	public static String getNotNullString(String string) {
		return string == null ? "" : string;
	}

	/**
	 * Scales to 4x4 and counts distinct pixel colors, so the result ranges from 1 to 16; null
	 * counts as 1.
	 */
	public static int getNumberOfColorsFast(Bitmap bitmap) {
	    if (bitmap == null) return 1;
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 4, 4, true);
        Set<Integer> list = new HashSet<Integer>();

        int w = newBitmap.getWidth();
        int h = newBitmap.getHeight();

        for (int y = 0; y < h; y++){
            for (int x = 0; x < w; x++){
                list.add(newBitmap.getPixel(x, y));
            }
        }
        newBitmap.recycle();
		return list.size();
	}

	/**
	 * Null when the lookup fails.
	 */
	public static PackageInfo getPackageInfo(Context context) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo;
	}

	/**
	 * Reads a public static int field named variableName from c by reflection; any failure, such
	 * as no such field or a field that is not an int, returns -1 instead of throwing.
	 */
	public static int getResId(String variableName, Class<?> c) throws Resources.NotFoundException {
			try {
				Field idField = c.getField(variableName);
				idField.setAccessible(true);
				return idField.getInt(null);
			} catch (Exception e) {
				return -1;
			}
	}

	/**
	 * Falls back to the name itself when no string resource matches it.
	 */
	public static String getStringByName(Context context, String name) {
        String translatedString = "";
        try {
            translatedString = context.getResources().getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
        } catch (Resources.NotFoundException e) {
            translatedString = name;
        }
        return translatedString;
    }

	/**
	 * Computes perceived brightness from weights that sum to 1.0; the threshold of 250 out of 255
	 * makes only near-white count. White gives sqrt(255² x 1.0) = 255 and returns true, while
	 * (240, 240, 240) gives 240 and returns false. Transparent (0) counts as bright before any
	 * calculation.
	 */
	static public boolean isBrightColor(int color) {
        if (Color.TRANSPARENT == color) {
            return true;
        }

        int[] rgb = { Color.red(color), Color.green(color), Color.blue(color) };

        // calculate brightness
        int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1]
                * rgb[1] * .691 + rgb[2] * rgb[2] * .068);

        return brightness >= 250;
    }

	/**
	 * A null bitmap yields 0 from getDominantColorAccurate, which isBrightColor treats as bright.
	 */
	static public boolean isImageLightAccurate(Bitmap bitmap) {
		int dominantColor = getDominantColorAccurate(bitmap);
		return isBrightColor(dominantColor);
	}

	static public boolean isImageLightFast(Bitmap bitmap) {
		int dominantColor = getDominantColorFast(bitmap);
		return isBrightColor(dominantColor);
	}

	/**
	 * The average comes from getDominantColorAccurate, which reads every pixel. The image counts
	 * as not monochrome when that average is neither near black (all channels under 40) nor near
	 * white (all above 215), or when the 4x4 sample has more than three colors. Example: an
	 * average of (20, 20, 20) with 2 sampled colors gives false; the same average with 5 colors
	 * gives true.
	 */
	public static boolean isImageNotMonochromeFast(Bitmap bitmap) {
		int dominantColor = getDominantColorAccurate(bitmap);
		boolean notMonochrome;
		notMonochrome = Color.red(dominantColor) < 0 || Color.red(dominantColor) >= 40 || Color.blue(dominantColor) < 0 || Color.blue(dominantColor) >= 40
				|| Color.green(dominantColor) < 0 || Color.green(dominantColor) >= 40;
		notMonochrome &= Color.red(dominantColor) > 255 || Color.red(dominantColor) <= 215 || Color.blue(dominantColor) > 255 || Color.blue(dominantColor) <= 215
				|| Color.green(dominantColor) > 255 || Color.green(dominantColor) <= 215;
		boolean blackOrWhite = getNumberOfColorsFast(bitmap) <= 3;
		notMonochrome |= !blackOrWhite;
		return notMonochrome;
	}

	/**
	 * Compares the fully qualified class name with each running service reported by
	 * ActivityManager.
	 */
	public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
			if (serviceClass.getName().equals(service.service.getClassName())) return true;
		return false;
	}

	/**
	 * Counts as empty only when ticker, title, text and big text are all blank after trimming and
	 * no EXTRA_PICTURE is set.
	 */
	static public boolean isNotifyEmpthy(StatusBarNotification sbn) {
		Notification n = sbn.getNotification();
		boolean empty = Utils.getNotNullString(n.tickerText).trim().isEmpty() &&
				Utils.getNotNullString(n.extras.getCharSequence(Notification.EXTRA_TITLE)).trim().isEmpty() &&
				Utils.getNotNullString(n.extras.getCharSequence(Notification.EXTRA_TEXT)).trim().isEmpty() &&
				Utils.getNotNullString(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).trim().isEmpty();
        empty &= sbn.getNotification().extras.get(Notification.EXTRA_PICTURE) == null ;

		return empty;
	}

	/**
	 * Uses the same sum as checkAndRequestPermissions, so it is true only when every result is 0;
	 * an empty array also gives true.
	 */
	public static boolean isPermissionGranted(Activity activity , String[] permissions){
		int sum = 0;
		for (String permission:permissions) sum += ContextCompat.checkSelfPermission(activity, permission);
		return sum == PackageManager.PERMISSION_GRANTED;
	}
	/**
	 * Reads each file's lastModified once into a map, so the comparator sees fixed values even if
	 * a file changes during the sort; the result is oldest first. Arrays.asList is fixed-size, but
	 * sorting it in place is allowed.
	 */
	public static List<File> listFilesOldestFirst(String dir) throws IOException {
		List<File> files = Arrays.asList(new File(dir).listFiles());
		final Map<File, Long> lastModifiedMap = new HashMap<File, Long>();
		for (File file : files) lastModifiedMap.put(file, file.lastModified());
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				return lastModifiedMap.get(file1).compareTo(lastModifiedMap.get(file2));
			}
		});
		return files;
	}

	/**
	 * Splits mls into whole days, hours, minutes and seconds, each step removing what the previous
	 * unit took. For example, 93,784,000 ms is 1 day 2 h 3 min 4 s and prints days, hours and
	 * minutes with their resource labels; seconds are left out whenever a larger unit is non-zero.
	 * 45,000 ms prints only seconds, and anything below 1000 ms prints as 0 seconds.
	 */
	static public String msToFormatTime(long mls,Context context) {
		long days = TimeUnit.MILLISECONDS.toDays(mls);
		mls -= TimeUnit.DAYS.toMillis(days);
		long hours = TimeUnit.MILLISECONDS.toHours(mls);
		mls -= TimeUnit.HOURS.toMillis(hours);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(mls);
		mls -= TimeUnit.MINUTES.toMillis(minutes);
		long seconds = TimeUnit.MILLISECONDS.toSeconds(mls);

		StringBuilder sb = new StringBuilder(64);
		if (seconds == 0 && minutes == 0 && hours == 0 && days == 0) {
			sb.append("0 " + context.getString(R.string.sec));
		} else if (seconds != 0 && minutes == 0 && hours == 0 && days == 0) {
			sb.append(seconds);
			sb.append(" " + context.getString(R.string.sec));
		} else {
			if (days != 0) {
				sb.append(days);
				sb.append(" " + context.getString(R.string.days) + " ");
			}
			if (hours != 0) {
				sb.append(hours);
				sb.append(" " + context.getString(R.string.hour) + " ");
			}
			if (minutes != 0) {
				sb.append(minutes);
				sb.append(" " + context.getString(R.string.min));
			}
		}
		return (sb.toString());
	}

	/**
	 * Works like msToFormatTime, but seconds follow minutes when both are non-zero. Example:
	 * 3,784,000 ms is 1 h 3 min 4 s and prints all three. 3,604,000 ms is 1 h 0 min 4 s and prints
	 * only hours, because seconds are appended only inside the minutes branch.
	 */
	static public String msToFormatTimeFull(long mls,Context context) {
		long days = TimeUnit.MILLISECONDS.toDays(mls);
		mls -= TimeUnit.DAYS.toMillis(days);
		long hours = TimeUnit.MILLISECONDS.toHours(mls);
		mls -= TimeUnit.HOURS.toMillis(hours);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(mls);
		mls -= TimeUnit.MINUTES.toMillis(minutes);
		long seconds = TimeUnit.MILLISECONDS.toSeconds(mls);

		StringBuilder sb = new StringBuilder(64);
		if (seconds == 0 && minutes == 0 && hours == 0 && days == 0) {
			sb.append("0 " + context.getString(R.string.sec));
		} else if (seconds != 0 && minutes == 0 && hours == 0 && days == 0) {
			sb.append(seconds);
			sb.append(" " + context.getString(R.string.sec));
		} else {
			if (days != 0) {
				sb.append(days);
				sb.append(" " + context.getString(R.string.days) + " ");
			}
			if (hours != 0) {
				sb.append(hours);
				sb.append(" " + context.getString(R.string.hour) + " ");
			}
			if (minutes != 0) {
				sb.append(minutes);
				sb.append(" " + context.getString(R.string.min));
				if (seconds != 0) {
					sb.append(" ");
					sb.append(seconds);
					sb.append(" " + context.getString(R.string.sec));
				}
			}
		}
		return (sb.toString());
	}

	/**
	 * Reads a raw resource through Global's resources as UTF-8 and joins the lines without
	 * separators. The stream is closed in finally, and a read failure still propagates to the
	 * caller.
	 */
	public static String readJSONDataFromFile(int resId) throws IOException {
		InputStream inputStream = null;
		StringBuilder builder = new StringBuilder();
		try {
			String line;
			inputStream = Global.getResources().openRawResource(resId);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			while ((line = bufferedReader.readLine()) != null ) {
				builder.append(line);
			}
		} finally {
			if (inputStream != null) inputStream.close();
		}
		return new String(builder);
	}

	/**
	 * Schedules SplashActivity 500 ms later through an RTC alarm, then ends the process. The alarm
	 * must be set first, since nothing runs after System.exit. FLAG_CANCEL_CURRENT replaces any
	 * earlier pending intent with the same request code.
	 */
	public static void restartApp(AppCompatActivity activity) {

		PendingIntent intent = PendingIntent.getActivity(activity, 654123,
				new Intent(activity, SplashActivity.class),
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		manager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, intent);
		System.exit(0);

	}

	/**
	 * Writes image to cache/images/<tag>.png, overwriting any file with the same tag. Returns a
	 * content URI from FileProvider under the file_provider_authority string so other apps can
	 * read it. An I/O error returns null; PNG ignores the 90 quality value.
	 */
	public static Uri saveImage(Bitmap image, String tag, Context context) {
		File imagesFolder = new File(context.getCacheDir() , "images");
		Uri uri;
		try {
			imagesFolder.mkdirs();
			File file = new File(imagesFolder, tag + ".png");
			try (FileOutputStream stream = new FileOutputStream(file)) {
				image.compress(Bitmap.CompressFormat.PNG, 90, stream);
				stream.flush();
			}
			uri = FileProvider.getUriForFile(context, context.getResources().getString(R.string.file_provider_authority), file);
		} catch (IOException e) {
			Log.d(LOG_TAG, "IOException while trying to write file for sharing: " + e.getMessage());
		    uri = null;
		}
		return uri;
	}

	/**
	 * Serialises object with Gson and stores it under key in the default SharedPreferences; apply
	 * writes to disk asynchronously. getHashMap reads a map stored this way.
	 */
	static public void saveObject(String key, Object object, AppCompatActivity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		Gson gson = new Gson();
		String json = gson.toJson(object);
		prefsEditor.putString(key, json);
		prefsEditor.apply();
	}

	/**
	 * Sends with the rfc822 type so mail apps match. An attachment goes as a FileProvider URI with
	 * a read grant, and the chooser is narrowed by createEmailOnlyChooserIntent. If no activity
	 * can handle it, a toast is shown.
	 */
	public static void sendEmail(AppCompatActivity activity,
	                             String mailto, String subject, String body, File file) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailto });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		if (file != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), file));
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		try {
			activity.startActivity(Utils.createEmailOnlyChooserIntent(emailIntent, "Send mail...",activity));
		} catch (ActivityNotFoundException ex) {
			Toaster.toast("There are no email clients installed.");
		}
	}

	/**
	 * Builds a bitmap width pixels wide and height tall: a blurred shadow in blurColor, offset by
	 * (dx, dy), behind src scaled to fit. The height comes before the width in the arguments.
	 */
	public static Bitmap setImgShadow(Bitmap src, int height, int width,int blurColor,int blurSize, float dx, float dy) {
		// ALPHA_8 stores only coverage, which is all the shadow shape needs.
		Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);

		RectF srcR = new RectF(0, 0, src.getWidth(), src.getHeight());
		// The target rectangle is shrunk by dx and dy so the copy shifted by shiftedMatrix still
		// fits. For example, a 100x100 output with dx = dy = 4 fits src into 96x96.
		RectF destR = new RectF(0, 0, width - dx, height - dy);
		Matrix fitMatrix = new Matrix();

		fitMatrix.setRectToRect(srcR, destR, Matrix.ScaleToFit.CENTER);


		Matrix shiftedMatrix = new Matrix(fitMatrix);
		shiftedMatrix.postTranslate(dx, dy);


		Canvas c = new Canvas(mask);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// After the fitted src is drawn, SRC_OUT with the shifted copy keeps only the parts of the
		// shifted silhouette not covered by the original and clears everything else, leaving the
		// offset edge that becomes the shadow.
		c.drawBitmap(src, fitMatrix, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		c.drawBitmap(src, shiftedMatrix, paint);

		BlurMaskFilter filter = new BlurMaskFilter(blurSize, BlurMaskFilter.Blur.NORMAL);
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(blurColor);

		paint.setMaskFilter(filter);
		paint.setFilterBitmap(true);

		Bitmap ret = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		c = new Canvas(ret);
		// An alpha-only bitmap is drawn in the paint's color, so the mask shows in blurColor,
		// blurred by blurSize; src is then drawn unshifted on top. RGB_565 has no alpha channel,
		// so the returned bitmap is opaque.
		c.drawBitmap(mask, 0, 0, paint);
		c.drawBitmap(src, fitMatrix, null);
		mask.recycle();
		return ret;

	}

    /**
     * Each share entry point only creates its task and starts it; the work and the chooser happen
     * through the task's callbacks, so these methods return before anything is shown.
     */
    public static void shareFile(File file, Context context){
	    new ShareFileTask(file, context).execute();
    }

	public static void shareImage(Bitmap bitmap, Context context) {
		new ShareBitmapTask(bitmap, context).execute();
	}

	/**
	 * Non-null bitmaps are saved as temp0, temp1, … in order, so a null entry leaves no gap in the
	 * names.
	 */
	public static void shareImage(List<Bitmap> bitmaps, Context context) {
		new ShareBitmapListTask(bitmaps, context).execute();
	}

	public static void shareImage(ArrayList<Uri> imageUri, Context context) {
		new ShareUriListTask(imageUri, context).execute();
	}

	/**
	 * Uses the "tempMessage_" prefix, so these files are separate from those of the plain list
	 * share.
	 */
	public static void shareImageWithText(List<Bitmap> bitmaps, String text, Context context) {
		new ShareBitmapListWithTextTask(bitmaps, text, context).execute();
	}

	public static void shareImageWithText(ArrayList<Uri> imageUri, String text, Context context) {
		new ShareUriListWithTextTask(imageUri, text, context).execute();
	}

	/**
	 * The message is copied out of Realm in the task constructor, on the calling thread, so
	 * message must be readable on that thread.
	 */
	public static void shareNMessage(NMessage nMessage, Context context) {
		new ShareMessageTask(nMessage, context).execute();
	}

	public static void shareNotifiImage(Notifi notifi, Context context) {
		new ShareNotifiImageTask(notifi, context).execute();
	}

	public static void shareSummary(Notifi notifi, String sender ,Context context) {
		new ShareSummaryTask(notifi, sender, context).execute();
	}

	public static void shareText(String text, Context context) {
		new ShareTextTask(text, context).execute();
	}




	/**
	 * Arguments are compared in reverse order, so sorting puts the newest file first.
	 */
	public static class compareByFileDate implements Comparator<File> {
		@Override
		public int compare(File file, File file1) {
			return Long.compare(file1.lastModified(), file.lastModified());
		}
	}

	/**
	 * The boolean returned by onComplete is not read by either bitmap task.
	 */
	public interface OnUtilsBitmapListener{
		boolean onComplete(Bitmap b);
	}

	/**
	 * bitmap is written in doInBackground and read in onPostExecute; AsyncTask makes the worker's
	 * writes visible to the UI-thread callback.
	 */
	private static class BytesToBitmapTask extends AsyncTask<Void, Void, Void> {
        private Bitmap bitmap;
        private OnUtilsBitmapListener listener;
        private byte[] bytes;

        BytesToBitmapTask(byte[] bytes, OnUtilsBitmapListener listener) {
            this.bytes = bytes;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... args) {
            bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void result) {
            listener.onComplete(bitmap);
        }
    }

	private static class DrawableToBitmapTask extends AsyncTask<Void, Void, Void> {
        private Bitmap bitmap;
        private OnUtilsBitmapListener listener;
        private Drawable drawable;

        DrawableToBitmapTask(Drawable drawable, OnUtilsBitmapListener listener) {
            this.drawable = drawable;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... args) {
            if (drawable != null) {
                boolean isBitmap = false;
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    if (bitmapDrawable.getBitmap() != null) {
                        bitmap = bitmapDrawable.getBitmap();
                        isBitmap = true;
                    }
                }
                if (!isBitmap) {
                    if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    } else {
                        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
                    }
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void result) {
            listener.onComplete(bitmap);
        }
    }

    /**
     * The type starts as image/png and falls back to text/plain when no bitmap was saved;
     * EXTRA_STREAM is set only when at least one URI exists.
     */
    private static class ShareBitmapListTask extends AsyncTask<Void, Void, Void> {
        private Intent i;
        private List<Bitmap> bitmaps;
        @SuppressLint("StaticFieldLeak")
        private Context context;
        private ProgressDialog progressDialog;

        ShareBitmapListTask(List<Bitmap> bitmaps, Context context) {
            this.bitmaps = bitmaps;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            i = new Intent(Intent.ACTION_SEND_MULTIPLE);
            i.setType("image/png");
            ArrayList<Uri> list = new ArrayList<>();
            int k = 0;
            for(Bitmap b:bitmaps){
                if (b != null) {
                    Uri uri =Utils.saveImage(b, "temp" + k, context);
                    list.add(uri);
                    k++;
                }
            }
            if (!list.isEmpty()) {
                i.setType("image/png");
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
            }
            else i.setType("text/plain");

            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.share)));
            progressDialog.dismiss();
        }
    }

    /**
     * Text is always attached. The type is image/png when any bitmap was saved and text/plain
     * otherwise, and the URI list is attached in both cases.
     */
    private static class ShareBitmapListWithTextTask extends AsyncTask<Void, Void, Void> {
        private Intent i;
        private List<Bitmap> bitmaps;
        private String text;
        @SuppressLint("StaticFieldLeak")
        private Context context;
        private ProgressDialog progressDialog;

        ShareBitmapListWithTextTask(List<Bitmap> bitmaps, String text,Context context) {
            this.bitmaps = bitmaps;
            this.context = context;
            this.text = text;
        }

        @Override
        protected Void doInBackground(Void... params) {
            i = new Intent(Intent.ACTION_SEND_MULTIPLE);
            i.putExtra(Intent.EXTRA_TEXT, text);
            ArrayList<Uri> list = new ArrayList<>();
            int k = 0;
            for(Bitmap b:bitmaps){
                if (b != null) {
                    Uri uri =Utils.saveImage(b, "tempMessage_" + k, context);
                    list.add(uri);
                    k++;
                }
            }
            if (!list.isEmpty())i.setType("image/png");
            else i.setType("text/plain");
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.share)));
            progressDialog.dismiss();
        }
    }

	/**
	 * Saves the single image as temp.png, so each call overwrites the previous one.
	 */
	private static class ShareBitmapTask extends AsyncTask<Void, Void, Void> {
        private Intent i;
        private Bitmap bitmap;
        @SuppressLint("StaticFieldLeak")
        private Context context;
        private ProgressDialog progressDialog;

        ShareBitmapTask(Bitmap bitmap, Context context) {
            this.bitmap = bitmap;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (bitmap != null) {
                Uri uri = Utils.saveImage(bitmap, "temp", context);
                i = new Intent(Intent.ACTION_SEND);
                i.setType("image/png");
                i.putExtra(Intent.EXTRA_STREAM, uri);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.share)));
            progressDialog.dismiss();
        }
    }

	/**
	 * Shares one file with the zip type. The Intent and file are set in onPreExecute rather than
	 * in the constructor.
	 */
	private static class ShareFileTask extends AsyncTask<Void, Void, Uri> {
        private File sourceFile;
        private File file;
        private Intent i;
        @SuppressLint("StaticFieldLeak")
        private Context context;
        private ProgressDialog progressDialog;

        ShareFileTask(File file, Context context) {
            this.context = context;
            this.sourceFile = file;
        }

        @Override
        protected Uri doInBackground(Void... voids) {
            // onPreExecute runs on the UI thread before doInBackground, so file and i are already
            // set here.
            if (file.exists()) {
                Uri apkURI;
                i.setType("application/zip");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    apkURI = FileProvider.getUriForFile(context, context.getResources().getString(R.string.file_provider_authority), file);
                } else {
                    apkURI = Uri.fromFile(file);
                }
                i.putExtra(Intent.EXTRA_STREAM, apkURI);
                //Set rights for older API's
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) i.setClipData(ClipData.newRawUri("", apkURI));
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            i = new Intent(Intent.ACTION_SEND);
            file = sourceFile;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            // Existence is checked again, so a missing file shows no chooser but the dialog is
            // still dismissed.
            if (file.exists()) context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.share_file)));
            progressDialog.dismiss();
        }
    }

	/**
	 * The constructor opens a Realm on the calling thread and keeps it until onPostExecute closes
	 * it. copyFromRealm gives an unmanaged copy, so the worker thread can read the message without
	 * touching a thread-confined Realm object.
	 */
	private static class ShareMessageTask extends AsyncTask<Void, Void, Void> {
        private Intent i;
        @SuppressLint("StaticFieldLeak")
        private Context context;
        NMessage m;
        private ProgressDialog progressDialog;
        private Realm realm;

        ShareMessageTask(NMessage message, Context context) {
            this.realm = Realm.getDefaultInstance();
            this.m = realm.copyFromRealm(message);
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            StringBuilder text = new StringBuilder();
            ArrayList<Uri> list = new ArrayList<Uri>();
            i = new Intent();
            i.setAction(Intent.ACTION_SEND_MULTIPLE);
            // getTime holds epoch milliseconds as a string; the shared text reads "HH:mm (name):
            // message text".
            text.append(sdfTime.format(Long.parseLong(m.getTime())));
            text.append(" ");
            // From Android N, the first stored person for the message supplies the name, and its
            // icon is saved as tempSI.png. Earlier versions use the message's sender field
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                RealmResults<NPerson> nPersons = DBHelper.getPersonByMessageId(m.getMessageID(), false);
                if (nPersons != null && !nPersons.isEmpty()) {
                    NPerson person = nPersons.first();
                    text.append("(");
                    text.append(person.getName());
                    text.append("): ");
                    if (person.getIcon() != null) {
                        Uri imageUri = Utils.saveImage(Utils.bytes2Bitmap(person.getIcon()) ,"tempSI", context);
                        list.add(imageUri);
                    }
                }
            } else {
                text.append("(");
                text.append(m.getSender());
                text.append("): ");

            }
            text.append(m.getText());
            i.putExtra(Intent.EXTRA_TEXT, text.toString());
            // The literal string "null" counts as no URI. Then the type is text/plain even if a
            // person icon was added to the list.
            if (m.getUri() != null && !m.getUri().equals("null")){
                Uri imageUri = Uri.parse(m.getUri());
                list.add(imageUri);
                i.setType("image/png");
            }
            else i.setType("text/plain");
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.share)));
            progressDialog.dismiss();
            realm.close();
        }
    }

	/**
	 * Saves up to three images as tempSI, tempBP and tempLI. The type is always image/png, even
	 * when none of them exist.
	 */
	private static class ShareNotifiImageTask extends AsyncTask<Void, Void, Void> {
        private Intent i;
        private Notifi notifi;
        @SuppressLint("StaticFieldLeak")
        private Context context;
        private ProgressDialog progressDialog;

        ShareNotifiImageTask(Notifi notifi, Context context) {
            this.notifi = notifi;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<Uri> list = new ArrayList<>();
            if (notifi.getSmallIcon() != null) {
                Uri imageUri = Utils.saveImage(Utils.bytes2Bitmap(notifi.getSmallIcon()) ,"tempSI", context);
                list.add(imageUri);
            }
            if (notifi.getBigPicture() != null)  {
                Uri imageUri = Utils.saveImage(Utils.bytes2Bitmap(notifi.getBigPicture()) ,"tempBP", context);
                list.add(imageUri);
            }
            if (notifi.getLargeIcon() != null) {
                Uri imageUri = Utils.saveImage(Utils.bytes2Bitmap(notifi.getLargeIcon()) ,"tempLI", context);
                list.add(imageUri);
            }
            i = new Intent(Intent.ACTION_SEND_MULTIPLE);
            i.setType("image/png");
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Void result) {
            context.startActivity(Intent.createChooser( i, context.getResources().getString(R.string.share)));
            progressDialog.dismiss();
        }
    }

	/**
	 * Copies the notification out of Realm, as ShareMessageTask does, and closes that Realm in
	 * onPostExecute.
	 */
	private static class ShareSummaryTask extends AsyncTask<Void, Void, Void> {
        private Intent i;
        private Notifi notifi;
        @SuppressLint("StaticFieldLeak")
        private Context context;
        private ProgressDialog progressDialog;
        private String prefix;
        private Realm realm;

        ShareSummaryTask(Notifi notifi,String prefix, Context context) {
            this.realm = Realm.getDefaultInstance();
            this.notifi = realm.copyFromRealm(notifi);
            this.context = context;
            this.prefix = prefix;
        }

        @Override
        protected Void doInBackground(Void... params) {
            i = new Intent();
            i.setAction(Intent.ACTION_SEND_MULTIPLE);
            // The text is four lines: prefix, title, text and the post time in sdfTimeDate format.
            String textToShare = prefix + "\n" +notifi.getClearTitle() + "\n" +
                    notifi.getClearText()+ "\n" + sdfTimeDate.format(notifi.getPostTime()) + "\n";
            i.putExtra(Intent.EXTRA_TEXT, textToShare);
            ArrayList<Uri> list = new ArrayList<>();
            if (notifi.getSmallIcon() != null) {
                Uri imageUri = Utils.saveImage(Utils.bytes2Bitmap(notifi.getSmallIcon()) ,"tempSI", context);
                list.add(imageUri);
            }
            if (notifi.getBigPicture() != null)  {
                Uri imageUri = Utils.saveImage(Utils.bytes2Bitmap(notifi.getBigPicture()) ,"tempBP", context);
                list.add(imageUri);
            }
            if (notifi.getLargeIcon() != null) {
                Uri imageUri = Utils.saveImage(Utils.bytes2Bitmap(notifi.getLargeIcon()) ,"tempLI", context);
                list.add(imageUri);
            }
            // A small icon alone does not make the share an image; only a big picture or large
            // icon switches the type to image/png.
            if (notifi.getBigPicture() == null && notifi.getLargeIcon() == null) i.setType("text/plain");
            else i.setType("image/png");
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.share)));
            progressDialog.dismiss();
            realm.close();
        }
    }

	/**
	 * Shares plain text only; no files are written, so the dialog is shown only briefly.
	 */
	private static class ShareTextTask extends AsyncTask<Void, Void, Void> {
        private Intent i;
        @SuppressLint("StaticFieldLeak")
        private Context context;
        private ProgressDialog progressDialog;
        private String text;

        ShareTextTask(String text, Context context) {
            this.context = context;
            this.text = text;
        }

        @Override
        protected Void doInBackground(Void... params) {

            i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_TEXT, text);
            i.setType("text/plain");
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.share)));
            progressDialog.dismiss();
        }
    }

	/**
	 * Passes the caller's URIs unchanged as image/png, so they must already be readable by the
	 * receiving app.
	 */
	private static class ShareUriListTask extends AsyncTask<Void, Void, Void> {
        private Intent i;
        private ArrayList<Uri> uri;
        @SuppressLint("StaticFieldLeak")
        private Context context;
        private ProgressDialog progressDialog;

        ShareUriListTask(ArrayList<Uri> uri, Context context) {
            this.uri = uri;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            i = new Intent(Intent.ACTION_SEND_MULTIPLE);
            i.setType("image/png");
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri);
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.share)));
            progressDialog.dismiss();
        }
    }

	/**
	 * With an empty list the share falls back to text/plain and no EXTRA_STREAM is attached.
	 */
	private static class ShareUriListWithTextTask extends AsyncTask<Void, Void, Void> {
        private Intent i;
        private ArrayList<Uri> uris;
        @SuppressLint("StaticFieldLeak")
        private Context context;
        private ProgressDialog progressDialog;
        private String text;

        ShareUriListWithTextTask(ArrayList<Uri> uris, String text, Context context) {
            this.uris = uris;
            this.context = context;
            this.text = text;
        }

        @Override
        protected Void doInBackground(Void... params) {

            i = new Intent(Intent.ACTION_SEND_MULTIPLE);
            i.putExtra(Intent.EXTRA_TEXT, text);
            if (!uris.isEmpty()) {
                i.setType("image/png");
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            else i.setType("text/plain");
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Void result) {
            context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.share)));
            progressDialog.dismiss();
        }
    }
}
