/*
 * Shows a swipeable full-screen gallery of images whose addresses arrive as one comma-separated
 * intent extra, with optional per-image captions separated by ";;". onCreate parses the extras
 * into the urls and messages arrays, and ImagePagerAdapter builds one page per url. Local files
 * are decoded, scaled and EXIF-rotated, while others go through ImageLoader2. A page's share
 * button records its position in selectedIndex, and startDownload, the permission callback and
 * onActivityResult all read urls[selectedIndex], so that index must be set before any of them
 * runs.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppConfig2;
import com.melvovio.app.utils.FileSupport;
import com.melvovio.app.utils.ImageLoader2;
import com.melvovio.app.utils.MetaNameResolver;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UiUtils;
import com.melvovio.app.utils.UserSession;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import downloads.FileDownloader;
import settings.AppSettings;
import resources.ResourceHolder;

import java.io.File;

public class Gallery extends TCActivity {
	private ResourceHolder resourceHolder = new ResourceHolder();

	/**
	 * Null when the "urls" extra is missing, because the parse exception in onCreate is swallowed.
	 */
	private String[] urls;
	/**
	 * Captions line up with urls by position and may be fewer than the images; it starts as an
	 * empty array so length checks never meet null.
	 */
	private String[] messages;
	private String moduleTypeId;
	/**
	 * Page whose share button was last tapped.
	 */
	private int selectedIndex;

	/**
	 * Without storage permission it only asks for it, and onRequestPermissionsResult calls back in
	 * here once both grants arrive. Otherwise it passes the selected url and, only when one exists
	 * at the same index, its caption.
	 */
	private void startDownload() {
		if(FileSupport.shouldRequestStoragePermission(getApplicationContext())) {
			FileSupport.requestStoragePermission(this, 778);
			return;
		}

		(new FileDownloader()).download(this, urls[selectedIndex], messages.length > 0 && selectedIndex < messages.length ? messages[selectedIndex] : null, resourceHolder);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == FileDownloader.REQUEST_SHARE) {
			// Move the file named after the url back to its cache path
			File f = new File(ImageLoader2.getCachePath(urls[selectedIndex]));
			int lastSlash = urls[selectedIndex].lastIndexOf('/');
			String filename = urls[selectedIndex].substring(lastSlash + 1);

			File toRename = new File(f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf(File.separator)), filename);
			toRename.renameTo(f);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.gallery);
		super.onCreate(savedInstanceState);
		findViewById(R.id.title).setVisibility(View.GONE);

		messages = new String[0];

		final ViewPager pager = (ViewPager) findViewById(R.id.ga);

		try {
			// A missing extra throws here and leaves urls null, so the pager is neither given an
			// adapter nor hidden.
			urls = getIntent().getStringExtra("urls").split(",");
		} catch (Exception e) {
		}
		int index = getIntent().getIntExtra("index", 0);

		if (getIntent().hasExtra("messages"))
			messages = getIntent().getStringExtra("messages").split(";;");

		if (getIntent().hasExtra("moduleTypeId"))
			moduleTypeId = getIntent().getStringExtra("moduleTypeId");

		if (urls != null)
			if (urls.length > 0) {
				pager.setAdapter(new ImagePagerAdapter());
				// Clamps a too-large start index to the last page, e.g. 3 urls with index 5 opens
				// page 2.
				pager.setCurrentItem(urls.length <= index ? urls.length - 1 : index);
			} else {
				pager.setVisibility(View.GONE);
			}

		@SuppressWarnings("deprecation")
		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

		if(wm != null) {
			// Only at a 90-degree rotation is the window made full screen.
			if(wm.getDefaultDisplay().getOrientation() == Surface.ROTATION_90)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The close button stays in its layout default state unless the caller asks for it.
		if (getIntent().getBooleanExtra("showClose", false)) {
			findViewById(R.id.close).setVisibility(View.VISIBLE);
			findViewById(R.id.close).setContentDescription(AppSettings.getString("general_alert_button_close"));
			findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases whatever the downloads started from startDownload left in the shared holder.
		resourceHolder.release();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 778) {
			// Needs exactly two results, both granted; any other outcome drops the download
			// silently.
			if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				startDownload();
			}
		}
	}

	/**
	 * Pages are the inflated views themselves, and no pager state is saved or restored.
	 */
	public class ImagePagerAdapter extends PagerAdapter {

		LayoutInflater inflater = getLayoutInflater();

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View container, Object object) {
			// Holds because instantiateItem returns the page view as its key object.
			return container == object;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public int getCount() {
			// Assumes urls is non-null, which onCreate guarantees before setting this adapter.
			return urls.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Inflated without a parent and added to the container explicitly at the end of this
			// method.
			final View view = inflater.inflate(R.layout.gallery_cell, null);

			// Image work is posted to the icon view, so it runs later on the UI thread instead of
			// inside instantiateItem.
			view.findViewById(R.id.icon).post(new Runnable() {
				@Override
				public void run() {
					final ImageView iv = (ImageView) view.findViewById(R.id.icon);

					// Reduced mode targets half the screen width (and half the height for remote
					// images) to save memory; the else branch uses the full width.
					if(AppConfig2.useReducedImages) {
						if (getIntent().getBooleanExtra("local", false)) {
							// With "local" set, each url is a file path read directly from disk.
							Bitmap bitmap = decodeScaledBitmap(urls[position], getWindowManager().getDefaultDisplay().getWidth() / 2);

							try {
								ExifInterface exif = new ExifInterface(urls[position]);
								int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

								Matrix matrix = new Matrix();

								// Only the three pure rotations are handled; mirrored or unknown
								// EXIF orientations leave the bitmap as decoded.
								if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
									matrix.postRotate(180);
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
								} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
									matrix.postRotate(90);
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
								} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
									matrix.postRotate(270);
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
								}
							} catch (Exception e) {
								// An unreadable EXIF block is only logged, and the unrotated
								// bitmap is still shown.
								e.printStackTrace();
							}

							iv.setImageBitmap(bitmap);
						} else
							ImageLoader2.loadBitmap(urls[position], getWindowManager().getDefaultDisplay().getHeight() / 2, getWindowManager().getDefaultDisplay().getWidth() / 2, new ImageLoader2.ImageLoadCallback() {
								@Override
								public void onBitmapLoaded(Bitmap bitmap) {
									// The callback looks the views up again from the page rather
									// than using the iv captured earlier.
									ImageView iv = (ImageView) view.findViewById(R.id.icon);
									View spinner = view.findViewById(R.id.spinner);
									iv.setImageBitmap(bitmap);

									// The spinner is hidden only in this path.
									spinner.setVisibility(View.GONE);
								}
							});
					} else {
						if (getIntent().getBooleanExtra("local", false)) {
							Bitmap bitmap = decodeScaledBitmap(urls[position], getWindowManager().getDefaultDisplay().getWidth());

							try {
								ExifInterface exif = new ExifInterface(urls[position]);
								int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

								Matrix matrix = new Matrix();

								if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
									matrix.postRotate(180);
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
								} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
									matrix.postRotate(90);
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
								} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
									matrix.postRotate(270);
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							iv.setImageBitmap(bitmap);
						} else
							ImageLoader2.loadImage(iv, urls[position], R.drawable.form_picture);
					}
				}
			});



			TextView message = (TextView) view.findViewById(R.id.message);
			UiUtils.applyFont(message);
			// A caption also reveals the menu bar and turns web addresses, email addresses and
			// phone numbers into blue links.
			if (messages.length > position) {
				message.setText(messages[position]);
				view.findViewById(R.id.menu).setVisibility(View.VISIBLE);
				Linkify.addLinks(message, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
				message.setLinkTextColor(Color.BLUE);
			}

			// Share requires the "share" extra plus either no module type or one enabled for the
			// current session's event.
			if (getIntent().getBooleanExtra("share", false)) {
				if (StringUtils.isEmpty(moduleTypeId)
						|| MetaNameResolver.isEnabled(moduleTypeId, UserSession.getInstance().getEventId())) {
					view.findViewById(R.id.share).setVisibility(View.VISIBLE);
					view.findViewById(R.id.share).setContentDescription(AppSettings.getString("place_action_share"));
					view.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Captures this page's position so startDownload and onActivityResult
							// act on the image that was shown.
							selectedIndex = position;
							startDownload();
						}
					});
				}

				// The menu is shown whenever sharing is requested, even if the share button itself
				// stayed hidden.
				view.findViewById(R.id.menu).setVisibility(View.VISIBLE);
			}

			container.addView(view);

			return view;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null with an empty restoreState means pages are rebuilt from the intent
			// each time.
			return null;
		}

		@Override
		public void finishUpdate(View container) {
		}

		/**
		 * Decodes in two passes, first reading only the dimensions and then decoding with a sample
		 * size derived from the width ratio.
		 */
		public Bitmap decodeScaledBitmap(String pathName, int desiredWidth) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(pathName, opt);

			int originalWidth = opt.outWidth;
			// RGB_565 uses 2 bytes per pixel instead of 4, at the cost of alpha.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;

			// E.g. a 3000-pixel-wide file with a desired width of 540 gives round(5.56) = 6. A
			// file no wider than the target decodes at full size.
			if (originalWidth > desiredWidth)
				opt.inSampleSize = Math.round((float) originalWidth / (float) desiredWidth);
			else
				opt.inSampleSize = 1;

			opt.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(pathName, opt);
		}
	}
}
