/*
 * Static helpers that build and style the app's screens. They colour the action bar and draw a
 * logo image into it, swap TextView fonts for the bundled Lato faces, append cells, separators and
 * checkboxes to a view's LinearLayout with id container, and tint icons. The row renderers query
 * the local database for action rows or meta values, choose an icon, click listener and label per
 * row type, and add a tinted cell with the default ripple or state background. Colours and strings
 * come from AppSettings, so settings must be loaded before these methods run. verifySignatures
 * compares the app's signing certificates with given hashes and ends the process when none match.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.text.Spanned;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.melvovio.app.AppFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.Analytics.AnalyticsLogger;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.ColouredToolbar;
import com.melvovio.app.views.LabeledCheckBox;
import com.melvovio.app.views.Separator;
import com.melvovio.app.views.TextViewHelper;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import java.security.MessageDigest;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import database.Database;
import settings.AppSettings;

public class UiUtils {

	/**
	 * Holds shared typefaces in static fields; each stays null until init or applyFonts loads it,
	 * and every later caller reuses the same instance.
	 */
	public static class Fonts {
		public static Typeface light;
		public static Typeface bold;
		public static Typeface regular;

		/** Loads the three Lato fonts from the assets. */
		public static void init(Context context) {
			light = Typeface.createFromAsset(context.getAssets(), "Lato-Light.otf");
			bold = Typeface.createFromAsset(context.getAssets(), "Lato-Bold.otf");
			regular = Typeface.createFromAsset(context.getAssets(), "Lato-regular.otf");
		}
	}
	/**
	 * Uses the intent-driven setup with the default logo border of 10 pixels.
	 */
	public static void setupDefaultActionBar(TCActivity activity){
		setupActionBarFromIntent(activity, 10);
	}
	/**
	 * Reads whether the up arrow should show from the launching intent's KEY_SHOW_NAV extra,
	 * defaulting to true when the intent or extra is absent, and passes a null title so the title
	 * image or stored name path is taken.
	 */
	public static void setupActionBarFromIntent(TCActivity activity, int maxSize){
		boolean show = true;
		Intent intent = activity.getIntent();

		if(intent != null) {
			show = intent.getBooleanExtra(AppFragment.KEY_SHOW_NAV, show);
		}
		setupActionBar(activity, null, show, maxSize);
	}
	/**
	 * Public entry that keeps the default border of 10; a non-blank title shows text over a screen
	 * capture, a blank one falls back to the configured logo or names.
	 */
	public static void setupActionBar(final TCActivity activity, String title, boolean showUp){
		setupActionBar(activity, title, showUp, 10);
	}
	/**
	 * Colours the bar first so it already has navbarColor while a logo image is still loading.
	 * With no title, the configured title image wins over text; without an image the title comes
	 * from the current event's name, then the app row's name, then the app_name string resource. A
	 * given title instead puts a screen capture behind the text.
	 */
	private static void setupActionBar(final TCActivity activity, String title, boolean showUp, int maxSize){
		final ActionBar actionBar = activity.getSupportActionBar();

		if(actionBar == null)
			return;

		actionBar.setBackgroundDrawable(new ColorDrawable(AppSettings.getColor("navbarColor")));

		if (StringUtils.isBlank(title)) {
			String titleImage = AppSettings.getString("navbarTitleImage");

			if (StringUtils.isBlank(titleImage)) {
				String title2 = null;
				//First check event name
				String eventId = UserSession.getInstance().getEventId();
				if(eventId != null) {
					DataRow event = Database.getRow("events", "id", eventId);
					if(event.has("name"))
						title2 = event.getString("name");
				}
				//Second check app name
				if(title2 == null) {
					DataRow app = Database.getRow("app", "id", AppConfig2.appId);
					if(app.has("name"))
						title2 = app.getString("name");
				}
				
				if(title2 == null) {
					title2 = activity.getResources().getString(R.string.app_name);
				}
				actionBar.setTitle(title2);
			} else {
				// BaseLauncher screens skip the logo resize listener; any other activity must have
				// a ColouredToolbar or the cast throws.
				if(!(activity instanceof BaseLauncher))
					((ColouredToolbar) activity.getToolbar()).setNavBarLogoResizeListener(activity);

				// The image is fetched on the io scheduler and applied on the main thread, because
				// the action bar may only be changed on the UI thread.
				Single.fromCallable(() -> loadDrawable(titleImage))
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new SingleObserver<Drawable>() {
							@Override
							public void onSuccess(Drawable drawable) {
								if(drawable != null)
									applyActionBarImage(activity, maxSize, drawable, showUp);
							}

							@Override
							public void onSubscribe(Disposable disposable) {
								activity.getErrorHandler().add(disposable);
							}

							@Override
							public void onError(Throwable throwable) {}
						});

			}
		} else {
			// The captured screen is stretched as the bar's background behind the text title.
			actionBar.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), new ScreenCapture().captureScreen(activity)));
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(title);
			actionBar.setDisplayHomeAsUpEnabled(showUp);
			activity.setTitle(title);
		}
	}

	private static Drawable loadDrawable(String titleImage) throws Exception {
		return ImageLoader2.loadFromUrl(titleImage);
	}

	/**
	 * Package-private entry that forwards to buildActionBarImage with the same arguments.
	 */
	static void applyActionBarImage(TCActivity activity, int maxSize, Drawable drawable, final boolean showUp) {
		buildActionBarImage(activity, maxSize, drawable, showUp);
	}

	/**
	 * Composites a full-width bitmap as tall as the action bar: a scaled screen capture as
	 * backdrop, then the logo on top, and installs it as the bar background with the text title
	 * hidden. The constants are pixel sizes: 250 of reserved width, border paddings of 10 and 5,
	 * and the footer spot offsets 34 and 33.
	 */
	private static void buildActionBarImage(TCActivity activity, int maxSize, Drawable drawable, final boolean showUp) {
		final int MINCUSTOMLOGOWIDTH = 250;
		final int IMAGEBORDERPADDING = 10;
		final int ICONBORDERPADDING = 5;
		final int LOGOFOOTERSIZE = 34;
		final int LOGOFOOTERSPOT = 33;

		final ActionBar actionBar = activity.getSupportActionBar();
		// The cast assumes loadFromUrl returned a BitmapDrawable; a null drawable or bitmap ends
		// the method before the title or background is touched.
		final BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;


		if(bmpDrawable == null || bmpDrawable.getBitmap() == null)
			return;

		actionBar.setTitle(null);
		Bitmap background = new ScreenCapture().captureScreen(activity);
		Bitmap overlay;
		
		// Height comes from the theme's actionBarSize; if that is unresolved or resolves to zero,
		// 48dp is used instead, e.g. 144 pixels at density 3.
		int actionBarHeight=0;
        TypedValue tv = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,activity.getResources().getDisplayMetrics());
        
        if(actionBarHeight == 0)
            actionBarHeight = dpToPx(48);
        
		// The overlay spans the display width, so the logo is centered on the full screen width.
		int measuredWidth = activity.getWindowManager().getDefaultDisplay().getWidth();

		overlay = Bitmap.createBitmap(measuredWidth, actionBarHeight, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(overlay);
		Bitmap resizedbitmap = Bitmap.createScaledBitmap(background, measuredWidth, actionBarHeight, true);

		canvas.drawBitmap(resizedbitmap, 0, 0, null);


		// autoScaleValue below is the logo width after scaling it to bar height: a 600 by 120 logo
		// in a 144-pixel bar gives 600 * (144 / 120) = 720.
		Bitmap foreground = bmpDrawable.getBitmap();

		// auto scale logo
		int				autoScaleValue = (int) (foreground.getWidth() * ((double) actionBarHeight / (double) foreground.getHeight()));
		int				padding = MINCUSTOMLOGOWIDTH;
		Bitmap logo;
		Bitmap resizedbmp;
		// getPixel needs the logo to be at least 34 pixels wide and 33 tall; a pixel value of 0
		// means fully transparent.
		Rect rect;

		// a transparent footer spot selects the small centered layout without padding
		if (foreground.getPixel(foreground.getWidth() - LOGOFOOTERSIZE, foreground.getHeight() - LOGOFOOTERSPOT) == 0 ){
			maxSize=IMAGEBORDERPADDING;
			padding=0;
		}

		// The width loses twice maxSize plus the padding. For example, 280 - (2 * 10 + 250) =
		// 10, or 280 - 20 = 260 when the footer spot is transparent. A logo too narrow for a
		// scaled size of at least one pixel takes the full-height layout below instead.
		int				newwidth = autoScaleValue-((maxSize * 2)+padding);
		// The short layout is taken only when maxSize is at most 10: the logo is scaled to
		// newwidth wide and newwidth / 4.5454 tall, then centered both ways. With newwidth 450
		// that is 450 by 99.
		if (maxSize <= IMAGEBORDERPADDING && (int) (newwidth / 4.5454) > 0) {
			resizedbmp = Bitmap.createScaledBitmap(foreground, newwidth, (int) (newwidth / 4.5454), true);

			canvas.drawBitmap(resizedbmp, (canvas.getWidth() - resizedbmp.getWidth()) / 2, (canvas.getHeight() - resizedbmp.getHeight()) / 2, null);
		} else {
			// Otherwise the logo keeps its full-height scaled size, and logoP is its centered left
			// edge, e.g. (1080 - 720) / 2 = 180.
			resizedbmp = Bitmap.createScaledBitmap(foreground, autoScaleValue, actionBarHeight, true);
			int				logoP = (canvas.getWidth() - resizedbmp.getWidth()) / 2;

			// When the centered logo leaves more than maxSize on its left it is drawn at its own
			// width, inset 5 pixels top and bottom; otherwise the rectangle's right edge is set to
			// maxSize from the screen edge, which stretches or squeezes the logo horizontally.
			if (logoP>maxSize) {
				logo = resizedbmp;
				rect = new Rect(logoP, ICONBORDERPADDING, logoP + logo.getWidth(), actionBarHeight - ICONBORDERPADDING);
			} else {
				logo = resizedbmp;
                rect = new Rect(logoP, ICONBORDERPADDING, measuredWidth - maxSize, actionBarHeight - ICONBORDERPADDING);

			}
			canvas.drawBitmap(logo, null, rect, null);
		}

		BitmapDrawable finalDrawable = new BitmapDrawable(activity.getResources(), overlay);
		actionBar.setBackgroundDrawable(finalDrawable);
		// The logo replaces the text title, so title display is turned off once the image is
		// installed.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(showUp);
	}

	/**
	 * Maps the view's current typeface to a Lato face: only the exact DEFAULT_BOLD instance
	 * becomes bold, an italic style loads Lato-Italic.ttf from assets on every call, and
	 * everything else, including a null typeface, becomes regular.
	 */
	public static void applyFont(TextView tv) {
        if (tv == null)
            return;

		Typeface tf = tv.getTypeface();
		if (tf != null && tf == Typeface.DEFAULT_BOLD)
			tv.setTypeface(Fonts.bold);
		else if(tf != null && tf.getStyle()==Typeface.ITALIC){
			Typeface italic = Typeface.createFromAsset(tv.getRootView().getContext().getAssets(),"Lato-Italic.ttf");
			tv.setTypeface(italic);
		} else {
			tv.setTypeface(Fonts.regular);
        }
    }

	/**
	 * Fills any unloaded shared font, then walks the tree depth-first; TextView subclasses such as
	 * Button get a font, and other ViewGroups are recursed into.
	 */
	public static void applyFonts(ViewGroup v) {

		if(Fonts.light == null)
			Fonts.light = Typeface.createFromAsset(v.getContext().getAssets(), "Lato-Light.otf");
		if(Fonts.bold == null)
			Fonts.bold = Typeface.createFromAsset(v.getContext().getAssets(), "Lato-Bold.otf");
		if(Fonts.regular == null)
			Fonts.regular = Typeface.createFromAsset(v.getContext().getAssets(),"Lato-regular.otf");

		for (int i = 0; i < v.getChildCount(); ++i) {
			View child = v.getChildAt(i);
			if (child instanceof TextView) {
				applyFont((TextView) child);
			} else if (child instanceof ViewGroup) {
				applyFonts((ViewGroup) child);
			}
		}
	}

	/** Adds a separator with the given label to the container of the root view */
	public static void addSeparator(String label, View root) {
		// Requires a LinearLayout with id container under root.
		LinearLayout parent = (LinearLayout) root.findViewById(R.id.container);
		Separator sep = new Separator(root.getContext(), label);
		parent.addView(sep);
	}

	/** Adds a separator with the given label to the given parent */
	public static void addSeparatorToGroup(String label, ViewGroup parent, View root) {
		// root only supplies the context; the separator goes into parent.
		Separator sep = new Separator(root.getContext(), label);
		parent.addView(sep);
	}

	/** Add a cell with an action listener */
	public static Cell addCell(ViewGroup group, String value, OnClickListener listener, Drawable drawable) {
		// Unlike the other builders this adds to the given group itself. A null value still
		// creates and returns the cell but does not attach it; a null listener leaves the cell
		// unclickable.
		Cell cell = new Cell(group.getContext(), value, drawable);
		if(value != null){
			cell.setOnClickListener(listener);
			if(listener != null)
				cell.setClickable(true);
			group.addView(cell);
		}
		return cell;
	}
	/** Add a cell with an action listener */
	public static Cell addIconCell(View root, String value, OnClickListener listener, Drawable drawable) {
		// Same rules as addCell, but the parent is the container found under root.
		LinearLayout parent = (LinearLayout) root.findViewById(R.id.container);
		Cell cell = new Cell(root.getContext(), value, drawable);
		if(value != null){
			cell.setOnClickListener(listener);
			if(listener != null)
				cell.setClickable(true);
			parent.addView(cell);
		}
		return cell;
	}
	/** Add a plain text cell */
	public static Cell addTextCell(View root, String value) {
		LinearLayout parent = (LinearLayout) root.findViewById(R.id.container);
		// Adds unconditionally, even for a null value, with no listener or icon.
		Cell cell = new Cell(root.getContext(), value);
		parent.addView(cell);
		return cell;
	}

	/** Add a cell and limit the maximum lines of the value */
	public static Cell addCellWithLines(View root, String value, OnClickListener listener, int maxlines, Drawable drawable) {
		LinearLayout parent = (LinearLayout) root.findViewById(R.id.container);
		Cell cell = new Cell(root.getContext(), value, drawable);
		if(value != null){
			cell.setOnClickListener(listener);
			if(listener != null)
				cell.setClickable(true);
			// maxlines is applied only to cells that get attached.
			cell.setMaxLines(maxlines);
			parent.addView(cell);
		}
		return cell;
	}

	public static Cell addHeaderCell(View root, String value, OnClickListener listener, Drawable drawable) {
		LinearLayout parent = (LinearLayout) root.findViewById(R.id.container);
		// Styles the cell as a header with a light grey separator and a bold title; a null value
		// returns an unattached cell as in the other builders.
		Cell cell = new Cell(root.getContext(), value, drawable, true);
		if(value != null){
			View sep = cell.findViewById(R.id.sep);
			sep.setBackgroundColor(Color.parseColor("#f4f6f8"));
			cell.titleView.setTypeface(null, Typeface.BOLD);
			cell.setOnClickListener(listener);
			if(listener != null)
				cell.setClickable(true);
			parent.addView(cell);
		}
		return cell;
	}

    /**
     * Same header styling as addHeaderCell, with separate left and right icons.
     */
    public static Cell addHeaderCellWithIcons(View root, String value, OnClickListener listener, Drawable leftDrawable, Drawable rightDrawable) {
        LinearLayout parent = (LinearLayout) root.findViewById(R.id.container);
        Cell cell = new Cell(root.getContext(), value, leftDrawable, rightDrawable);
        if(value != null){
            View sep = cell.findViewById(R.id.sep);
            sep.setBackgroundColor(Color.parseColor("#f4f6f8"));
            cell.titleView.setTypeface(null, Typeface.BOLD);
            cell.setOnClickListener(listener);
            if(listener != null)
                cell.setClickable(true);
            parent.addView(cell);
        }
        return cell;
    }

    /**
     * Bold variant of addSpannedCell. root may be the container itself, because findViewById
     * returns the view whose own id matches, which is how renderMetaValues calls it with its
     * parent group.
     */
    public static Cell addBoldSpannedCell(View root, Spanned value, OnClickListener listener, int maxlines, Drawable drawable) {
        LinearLayout parent = (LinearLayout) root.findViewById(R.id.container);
        Cell cell = new Cell(root.getContext(), value, drawable, true);
        if(value != null){
            View sep = cell.findViewById(R.id.sep);
            sep.setBackgroundColor(Color.parseColor("#f4f6f8"));
            cell.titleView.setTypeface(null, Typeface.BOLD);
            cell.setOnClickListener(listener);
            if(listener != null)
                cell.setClickable(true);
            cell.setMaxLines(maxlines);
            parent.addView(cell);
        }
        return cell;
    }

    @Deprecated
    public static boolean setTextIfValid(TextView tv, String text) {
		// Accepts only text of three or more characters, so "ab" returns false and leaves the view
		// unchanged while "abc" is shown.
		if(text != null && text.length() > 2) {
			setLinkText(text, tv);
			return true;
        }
		return false;
    }

	public static boolean setTextIfValidById(int resId, View root, String text) {
        // Null or blank text returns false without looking up the view; otherwise the view must
        // exist.
        if(!StringUtils.isBlank(text)) {
            TextView tv = (TextView) root.findViewById(resId);
			setLinkText(text, tv);
			return true;
        }
		return false;
    }
    
	private static void setLinkText(String text, TextView tv) {
		// Shared styling: three lines at most, textcolor for text, blue for links, and clickable
		// links.
		tv.setText(text);
		TextViewHelper.limitLines(tv, 3);
		tv.setTextColor(AppSettings.getColor("textcolor"));
		tv.setLinkTextColor(Color.BLUE);
		tv.setLinksClickable(true);
    }

	/** Colors the text view and shows the text, or hides the view when there is no text */
	public static void setTextOrHide(int resId, String text, View root) {
		// Any exception, such as a missing view, is swallowed. The colour is set before the null
		// check, so a hidden view still gets textcolor.
		try {
			TextView tv = (TextView) root.findViewById(resId);
			tv.setTextColor(AppSettings.getColor("textcolor"));
			if(text != null)
				tv.setText(text);
			else
				tv.setVisibility(View.GONE);
		} catch (Exception e) {

		}
	}

	/** Set the text color if the int value is equal to 1 */
	public static void setTextColorIf(int resId, int value, View root) {
		try {
	        // Only value 1 applies the colour; other values leave the view as it is, and lookup
	        // failures are swallowed.
	        if(value == 1) {
	            TextView tv = (TextView) root.findViewById(resId);
	            tv.setTextColor(AppSettings.getColor("textcolor"));
	        }
        } catch (Exception e) {
            
        }
    }

	public static void setButtonColor(int resId, int color, View root) {
		Button btn = (Button) root.findViewById(resId);
		// A missing button is ignored. Found buttons always get the bold font, which is null until
		// Fonts.init has run.
		if(btn == null)
			return;

		btn.setTextColor(color);
        btn.setTypeface(Fonts.bold);
	}

	public static void setTextColorById(int resId, int color, View root) {
		TextView tv = (TextView) root.findViewById(resId);
		// A missing view is ignored.
		if(tv == null)
			return;

		tv.setTextColor(color);
	}

	public static String getEncodedAppId() {
		// Returns the configured app key with a fixed four-character suffix appended.
		return AppConfig2.getAppKey() + "IQ==";
    }

	public static void showView(int resId, View root) {
		// Failures, such as a missing view, are ignored silently, while hideView below prints the
		// stack trace.
		try {
			root.findViewById(resId).setVisibility(View.VISIBLE);
		} catch (Exception e) {
			
		}
	}

	public static void hideView(int resId, View root) {
		try {
			root.findViewById(resId).setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * Converts with the system display density and truncates toward zero: 48dp at density 2.75
	 * gives 132, and 10dp at 1.5 gives 15.
	 */
	public static int dpToPx(int dps) {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dps * scale);
    }

	public static LinearLayout addVerticalLayout(View root) {
		// The new layout is added empty, so callers fill it after it is already attached.
		LinearLayout layout = new LinearLayout(root.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout parent = (LinearLayout) root.findViewById(R.id.container);
		parent.addView(layout);
		return layout;
	}

	public static void addToContainer(View root, View child) {
		((LinearLayout) root.findViewById(R.id.container)).addView(child);
	}

	/**
	 * Adds unconditionally, even for empty text.
	 */
	public static Cell addSpannedText(View root, Spanned text) {
		LinearLayout parent = (LinearLayout) root.findViewById(R.id.container);
		final Cell cell = new Cell(root.getContext(), text);
		parent.addView(cell);
		return cell;
    }

	public static Cell addSpannedCell(View root, Spanned title, OnClickListener listener, int maxlines, Drawable drawable) {
		LinearLayout parent = (LinearLayout) root.findViewById(R.id.container);
		Cell cell = new Cell(root.getContext(), title, drawable);
		// A null title returns an unattached cell, the same rule as addCell.
		if (title != null) {
			cell.setOnClickListener(listener);
			if (listener != null)
				cell.setClickable(true);
			cell.setMaxLines(maxlines);
			parent.addView(cell);
		}
		return cell;
	}

	/**
	 * Builds a round quick-action icon in navbarColor. The glyph is tinted navigationColor when
	 * the bar is white and white otherwise, so it stays visible against the circle. A missing
	 * fragment or fragment view is logged and skipped.
	 */
	public static void setupTidyUpButton(Fragment fragment, int buttonId, int iconResId, String description, View.OnClickListener listener){
        if(fragment == null || fragment.getView() == null){
            AppConfig2.Log2.log("UI", "Failed to show tidy up button : View is null");
            return;
        }
        ImageView icon = (ImageView) fragment.getView().findViewById(buttonId);

        ShapeDrawable quickMenuShape = new ShapeDrawable(new OvalShape());
        quickMenuShape.getPaint().setColor(AppSettings.getColor("navbarColor"));
        if(AppSettings.getColor("navbarColor") == Color.WHITE)
            icon.setImageDrawable(tintIcon(fragment.getActivity(), iconResId, AppSettings.getColor("navigationColor")));
        else
            icon.setImageDrawable(tintIcon(fragment.getActivity(), iconResId, Color.WHITE));
        icon.setBackgroundDrawable(quickMenuShape);
        icon.setContentDescription(description);
        icon.setOnClickListener(listener);
        if(listener != null)
            icon.setClickable(true);
    }

	/** Adds a cell that opens all images of the given parent in the gallery */
	public static void addImageGalleryCell(final Fragment fragment, String parentType, String parentId, View root) {
		// Parent type and id are quoted with escapeSql before going into the SQL literals. The
		// cell is added only when at least one image row exists.
		final List<DataRow> images = Database.rawQuery("SELECT value FROM metavalues WHERE type == 'image' AND  parentType == '" + escapeSql(parentType) + "' AND parentId == '" + escapeSql(parentId) + "'");
		if (images.size() > 0) {
			addIconCell(root, AppSettings.getString("sponsor_action_images"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// URLs are joined with a trailing comma, e.g. rows a and b give "a,b,"; the
					// list is the one queried when the cell was built, not re-read on click.
					String urls = "";
					for (DataRow image : images)
						urls = urls + image.getString("value") + ",";
					Intent intent = new Intent(fragment.getActivity(), Gallery.class);
					intent.putExtra("urls", urls);
					fragment.getActivity().startActivity(intent);
				}
			}, tintIcon(fragment.getActivity(), R.drawable.icon_images, AppSettings.getColor("actionImageOverlayColor")));
		}
	}

	/**
	 * Renders the rows of table whose parentIdField equals parentId, ordered by sortorder
	 * descending; the +0 makes SQLite compare numbers, so 10 sorts before 9. Header rows become
	 * separators; other types choose icon, listener, line limit and label, and a row with an empty
	 * label is skipped. Clicks are reported to Tracker with the table and parent id.
	 */
	public static void addActionRows(final Fragment fragment, final String table, final String parentIdField, final String parentId, final View root, boolean bold) {
		final List<DataRow> actions = Database.query(table, parentIdField, parentId, "sortorder +0 DESC");

        for (final DataRow row : actions) {
			final String value = row.getString("value");

            if (row.getString("type").equals("header")) {
                addSeparator(value, root);
				continue;
            }


			// Defaults for types without their own branch: no listener, resource id 0 and maxlines
			// 0. Resource 0 cannot be loaded, so tintIcon returns null and the cell has no icon.
			View.OnClickListener listener = null;
			int drawableId = 0;
            int maxlines=0;
			Spanned vv = null;

			if(row.getString("type").equals("url")) {
				// A url ending in pdf opens as a document; any other url opens as a website. Both
				// show the row's name, falling back to its value below.
				if(value.endsWith("pdf")){
					vv = row.getSpanned("name");
					drawableId = R.drawable.icon_attachment;
					listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(StringUtils.isBlank(value)){
								return;
							}
							if(fragment instanceof AppFragment){
								// When storage permission must be requested, the URL is queued in
								// pendingDownloads under request code 80 and the request is
								// started instead of opening the PDF now. Fragments that are not
								// AppFragment open the link as a URL.
								if(FileSupport.shouldRequestStoragePermission(((AppFragment)fragment).getActivity())){
									((AppFragment)fragment).pendingDownloads.add(new AppFragment.PendingDownload(80,value));
									FileSupport.requestStoragePermission(((AppFragment)fragment).getActivity(),80);
								}
								else
									Links.openPdf(((AppFragment)fragment).getActivity(),value);
							}
							else
								Links.openUrl(fragment,value,"");
							Tracker.instance.track("website", table, parentId, row.getString("value"));
						}
					};
				}
				else {
					vv = row.getSpanned("name");
					drawableId = R.drawable.icon_website;
					listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Links.openUrl(fragment, row.getString("value"), "");
							Tracker.instance.track("website", table, parentId, row.getString("value"));
						}
					};
				}
				maxlines=1;
			}
			else if(row.getString("type").equals("pdf")) {
				vv = row.getSpanned("name");
				drawableId = R.drawable.docu_pdf;
				listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(StringUtils.isBlank(value)){
							return;
						}
						if(fragment instanceof AppFragment){
							if(FileSupport.shouldRequestStoragePermission(((AppFragment)fragment).getActivity())){
								((AppFragment)fragment).pendingDownloads.add(new AppFragment.PendingDownload(80,value));
								FileSupport.requestStoragePermission(((AppFragment)fragment).getActivity(),80);
							}
							else
								Links.openPdf(((AppFragment)fragment).getActivity(),value);
						}
						else
							Links.openUrl(fragment,value,"");
						Tracker.instance.track("opendocument", table, parentId, row.getString("value"));
					}
				};
			}
			else if(row.getString("type").equals("fax")) {
				// Fax rows show an icon and the number but have no click action.
				drawableId = R.drawable.icon_fax;
			}
			else if(row.getString("type").equals("email")) {
				drawableId = R.drawable.icon_email;
				listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Links.sendEmail(fragment.getActivity(),row.getString("value"));
						Tracker.instance.track("mail",table, parentId, row.getString("value"));
					}
				};
				maxlines=1;
			}
			else if(row.getString("type").equals("phone")) {
				listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// AppFragment callers pass the fragment to callPhone; other fragments use
						// the two-argument overload.
						if(fragment instanceof AppFragment)
							Links.callPhone(fragment.getActivity(),row.getString("value"),(AppFragment)fragment);
						else
							Links.callPhone(fragment.getActivity(),row.getString("value"));
						Tracker.instance.track("call",table, parentId, row.getString("value"));
					}
				};
				drawableId = R.drawable.icon_tel;
			}
			else if(row.getString("type").equals("location")){
				vv = row.getSpanned("name");
				drawableId = R.drawable.icon_navigate_white;
				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						AnalyticsLogger.setEnabled(fragment.getContext(), Boolean.TRUE);
						// Opens a geo URI with 0,0 and the value as search query, e.g.
						// geo:0,0?q=Main Street 1, so a maps app searches for the address;
						// AnalyticsLogger.setEnabled is called with TRUE before the intent starts.
						Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + row.getString("value")));
						fragment.getActivity().startActivity(mapIntent);
						Tracker.instance.track("address", table, parentId, row.getString("value"));
					}
				};
			}
			else if(row.getString("type").equals("map")) {
				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						AnalyticsLogger.setEnabled(fragment.getContext(), Boolean.TRUE);
						// The value is used both as coordinates and as query, e.g. 52.1,4.3 gives
						// geo:52.1,4.3?q=52.1,4.3.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + row.getString("value") + "?q=" + row.getString("value")));
						fragment.getActivity().startActivity(intent);
						Tracker.instance.track("address", table, parentId, row.getString("value"));
					}
				};
			}
			else if(row.getString("type").equals("text")) {
				// Text rows show their value with no icon or action.
				vv = row.getSpanned("value");
            }
			// Rows without a chosen label use their value, or an empty string when it is missing,
			// which the check below then drops.
			if (vv == null)
				vv = row.getSpanned("value", "");

            // The bold flag picks the bold cell builder; both get the tinted icon and the default
            // cell background.
            if(vv != null && !vv.toString().equals(""))
				if(bold) {
					Cell cl = addBoldSpannedCell(root, vv, listener, maxlines, tintIcon(fragment.getActivity(), drawableId, AppSettings.getColor("actionImageOverlayColor")));
					cl.setBackgroundDrawable(UiUtils.defaultCellBackground());
				}
				else {
					Cell cl = addSpannedCell(root, vv, listener, maxlines, tintIcon(fragment.getActivity(), drawableId, AppSettings.getColor("actionImageOverlayColor")));
					cl.setBackgroundDrawable(UiUtils.defaultCellBackground());
				}
		}
	}

	/**
	 * Renders into the container found under root, never in bold.
	 */
	public static void addMetaValues(Fragment fragment, String table, String owner, View root) {
		ViewGroup parent = (ViewGroup) root.findViewById(R.id.container);
		renderMetaValues(fragment, parent, table, owner, root,false);
	}

	/**
	 * Same as addMetaValues with bold chosen by the caller; the flag bolds every rendered row, not
	 * only url rows.
	 */
	public static void addMetaValuesBold(Fragment fragment, String table, String owner, View root, boolean boldUrl) {
		ViewGroup parent = (ViewGroup) root.findViewById(R.id.container);
		renderMetaValues(fragment, parent, table, owner, root,boldUrl);
	}

	/** Looks up the event id of the given parent; an event is its own event */
	private static String resolveEventId(String parentType, String parentId) {
		// Unknown types get a null table name, and registrant maps to the registrant table. For
		// example, session with id 7 reads the eventid of row 7 in sessions, or "" when it is
		// absent.
		String table = "registrant";
		if (parentType.equals("newsitem")) {
			table = "news";
		} else if (parentType.equals("exhibitor")) {
			table = "exhibitors";
		} else if (parentType.equals("session")) {
			table = "sessions";
		} else if (parentType.equals("attendees")) {
			table = "attendees";
		} else if (parentType.equals("catalog")) {
			table = "catalog";
		} else if (parentType.equals("sponsor")) {
			table = "sponsors";
		} else {
			if (parentType.equals("event"))
				return parentId;
			if (parentType.equals("speaker")) {
				table = "speakers";
			} else if (parentType.equals("place")) {
				table = "places";
			} else if (!parentType.equals("registrant")) {
				table = null;
			}
		}
		return Database.getRow(table, "id", parentId).getString("eventid", "");
	}

	/** Doubles single quotes so the value can be used inside a SQL string literal */
	private static String escapeSql(String value) {
		// Null stays null; O'Brien becomes O''Brien, which SQL reads back as one quote inside a
		// string literal.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Resolves the parent's event and the launcher type from it, loads the rows, then renders each
	 * in sortorder descending order. Registrants read registrantmetavalue; other parents read
	 * metavalues, joined with fieldsettings for the launcher when one is resolved so fields can be
	 * hidden. Headers become separators and checkbox rows become LabeledCheckBox rows.
	 */
	public static void renderMetaValues(final Fragment fragment, final ViewGroup parent, final String parentType, final String parentId, View root, boolean bold) {
		String eventId = resolveEventId(parentType, parentId);
		String launcherType = MetaNameResolver.resolve(parentType, eventId);
        List<DataRow> metaValues;
        if (parentType.equals("registrant")) {
            String query = "SELECT * FROM registrantmetavalue WHERE registrantid = '" + escapeSql(parentId) + "' ORDER BY sortorder +0 DESC";
            metaValues = Database.rawQuery(query);
		}
		else {
			if (launcherType.equals("")) {
				metaValues = Database.rawQuery("SELECT * FROM metavalues WHERE parentType = '" + escapeSql(parentType) + "' AND parentId = '" + escapeSql(parentId) + "' ORDER BY sortorder +0 DESC");
			} else {
				// In the format string %1$s is parentType, %2$s parentId and %3$s the launcher
				// type; all three are escaped first.
				String s = "SELECT metavalues.*, fieldsettings.show FROM metavalues LEFT OUTER JOIN fieldsettings ON metavalues.metaId == fieldsettings.metaid AND fieldsettings.launcherid == '%3$s' WHERE metavalues.parentType = '%1$s' AND metavalues.parentId = '%2$s' ORDER BY metavalues.sortorder +0 DESC";
				metaValues = Database.rawQuery(String.format(s, escapeSql(parentType), escapeSql(parentId), escapeSql(launcherType)));
			}
		}
        for(final DataRow row : metaValues) {
            // A show column comes only from the fieldsettings join; a value of 0 hides the field
            // for this launcher.
            if (row.has("show") && row.getString("show","0").equals("0"))
                continue;

            if (row.getString("type","").equals("header")) {
                addSeparatorToGroup(row.getString("value", ""), parent, root);
                continue;
            }
            // these types are not shown
            if (row.getString("type","").equals("image")
                    || row.getString("type","").equals("barcode")
                    || row.getString("type","").equals("hidden"))
                continue;
            if (row.getString("type","").equals("checkbox")) {
                // The event id is looked up again and passed on so the stored answer carries the
                // event's language.
                addCheckBox(parent, row, resolveEventId(parentType, parentId));
                continue;
            }
            // these fields are not shown
            if (row.getString("name","").equalsIgnoreCase("keywords")
                    || row.getString("name","").equalsIgnoreCase("markericon")
                    || row.getString("name","").equalsIgnoreCase("kleur")
                    || row.getString("name","").equalsIgnoreCase("color"))
                continue;

            View.OnClickListener listener = null;
            int drawableId = 0;
			int maxlines=0;

			Spanned vv = null;

            // Type handling mirrors addActionRows, with Tracker events keyed by parentType instead
            // of table.
            if (row.getString("type","").equals("email")) {
				drawableId = R.drawable.icon_email;
				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						Links.sendEmail(fragment.getActivity(),row.getString("value"));
						Tracker.instance.track("mail", parentType, parentId, row.getString("value"));
					}
				};
                maxlines=1;
			} else if (row.getString("type","").equals("phone")) {
				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(fragment instanceof AppFragment)
							Links.callPhone(fragment.getActivity(),row.getString("value"),((AppFragment)fragment));
						else
							Links.callPhone(fragment.getActivity(),row.getString("value"));
						Tracker.instance.track("call", parentType, parentId, row.getString("value"));
					}
				};
				drawableId = R.drawable.icon_tel;
			} else if (row.getString("type","").equals("fax")) {
				drawableId = R.drawable.icon_fax;
			} else if (row.getString("type","").equals("url")) {
				if(row.getString("value","").endsWith("pdf")) {
					vv = row.getSpanned("name");
					drawableId = R.drawable.icon_attachment;
					listener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The URL is read from the row at click time.
							String docUrl = row.getString("value");
							if(StringUtils.isBlank(docUrl)){
								return;
							}
							if(fragment instanceof AppFragment){
								if(FileSupport.shouldRequestStoragePermission(((AppFragment)fragment).getActivity())){
									((AppFragment)fragment).pendingDownloads.add(new AppFragment.PendingDownload(80,docUrl));
									FileSupport.requestStoragePermission(((AppFragment)fragment).getActivity(),80);
								}
								else
									Links.openPdf(((AppFragment)fragment).getActivity(),docUrl);
							}
							else
								Links.openUrl(fragment,docUrl,"");
							Tracker.instance.track("opendocument", parentType, parentId, row.getString("value"));
						}
					};
				}else{
					vv = row.getSpanned("name");
					drawableId = R.drawable.icon_website;
					listener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							Links.openUrl(fragment,row.getString("value"),"");
							Tracker.instance.track("website", parentType, parentId, row.getString("value"));
						}
					};
				}
				maxlines=1;
			} else if (row.getString("type","").equals("pdf")) {
				vv = row.getSpanned("name");
				drawableId = R.drawable.docu_pdf;
				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Here tracking runs before opening, there is no blank check, and a
						// fragment that is not an AppFragment gets no action.
						Tracker.instance.track("opendocument", parentType, parentId, row.getString("value"));
						if(fragment instanceof AppFragment){
							if(FileSupport.shouldRequestStoragePermission(((AppFragment)fragment).getActivity())){
								((AppFragment)fragment).pendingDownloads.add(new AppFragment.PendingDownload(80,row.getString("value")));
								FileSupport.requestStoragePermission(((AppFragment)fragment).getActivity(),80);
							}
							else
								Links.openPdf(((AppFragment)fragment).getActivity(),row.getString("value"));
						}
					}
				};
			} else if (row.getString("type","").equals("location")) {
				drawableId = R.drawable.icon_navigate_white;
				vv = row.getSpanned("name");
				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						AnalyticsLogger.setEnabled(fragment.getContext(), Boolean.TRUE);
						Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + row.getString("value")));
						fragment.getActivity().startActivity(mapIntent);
						Tracker.instance.track("address", parentType, parentId, row.getString("value"));
					}
				};
			} else if (row.getString("type","").equals("map")) {
				listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						AnalyticsLogger.setEnabled(fragment.getContext(), Boolean.TRUE);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + row.getString("value") + "?q=" + row.getString("value")));
						fragment.getActivity().startActivity(intent);
						Tracker.instance.track("address", parentType, parentId, row.getString("value"));
					}
				};
            }
			// Unlike addActionRows, empty labels are not dropped here, so a row with no value
			// still adds an empty cell.
			if (vv == null)
				vv = row.getSpanned("value", "");

			if(bold) {
				Cell cl = addBoldSpannedCell(parent, vv, listener, maxlines, tintIcon(fragment.getActivity(), drawableId, AppSettings.getColor("actionImageOverlayColor")));
				cl.setBackgroundDrawable(UiUtils.defaultCellBackground());
			}
			else {
				Cell cl = addSpannedCell(parent, vv, listener, maxlines, tintIcon(fragment.getActivity(), drawableId, AppSettings.getColor("actionImageOverlayColor")));
				cl.setBackgroundDrawable(UiUtils.defaultCellBackground());
			}
        }
    }

	public static void hideLoadingBar(Activity activity) {
		// A null activity or a missing bar is ignored.
		if(activity == null)
			return;

		View view = activity.findViewById(R.id.loading_bar);
		if(view != null) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Styles the splash views, sets the message, shows the loading bar over the given background
	 * colour, and hides the spinner so only the text shows.
	 */
	public static void showLoading(Activity activity, String text, int background) {
		if(activity == null)
			return;

		UiUtils.applySplashStyle(activity, null);

		TextView title = (TextView) activity.findViewById(R.id.splashloading);
		if(title != null) {
			title.setText(text);
		}
		View view = activity.findViewById(R.id.loading_bar);
		if(view != null) {
			view.setVisibility(View.VISIBLE);
			view.setBackgroundColor(background);
		}
		View progress = activity.findViewById(R.id.splashloadingprogress);
		if(progress != null) {
			progress.setVisibility(View.GONE);
		}
	}

	/**
	 * With a null view the three splash views are looked up in the activity, otherwise in view;
	 * all three must exist. The spinner and text use navigationColor, the bar navbarColor.
	 */
	public static void applySplashStyle(Activity activity, View view) {
		int navigationColor = AppSettings.getColor("navigationColor");
		ProgressBar bar;
		View loading_bar;
		TextView splashloading;
		
		if(view == null) {
			bar = (ProgressBar) activity.findViewById(R.id.splashloadingprogress);
			loading_bar = activity.findViewById(R.id.loading_bar);
			splashloading = (TextView) activity.findViewById(R.id.splashloading);
		} else {
			bar = (ProgressBar) view.findViewById(R.id.splashloadingprogress);
			loading_bar = view.findViewById(R.id.loading_bar);
			splashloading = (TextView) view.findViewById(R.id.splashloading);
		}
		bar.getIndeterminateDrawable().setColorFilter(navigationColor, PorterDuff.Mode.SRC_IN);
		loading_bar.setBackgroundColor(AppSettings.getColor("navbarColor"));
		splashloading.setTextColor(navigationColor);
	}

	public static void applySplashStyleDefault(Activity activity) {
		applySplashStyle(activity, null);
    }

	/**
	 * Joins the texts with comma and space for the content description, e.g. "Room 2" and "10:00"
	 * give "Room 2, 10:00", and makes the view focusable so the description can be reached.
	 */
	public static void setDescription(View v, String... texts) {
		if(v == null)
			return;

		v.setContentDescription(StringUtils.join(", ", texts));
		v.setFocusable(true);
    }

	/**
	 * StateListDrawable uses the first entry whose states match, so the empty fallback must be
	 * added last; pressed and focused both use tableviewHighlight.
	 */
	public static StateListDrawable createStateDrawable(int initialColor) {
		StateListDrawable states = new StateListDrawable();
        ColorDrawable highlightedDrawable = new ColorDrawable(AppSettings.getColor("tableviewHighlight"));
         
        states.addState(new int[] {android.R.attr.state_pressed}, highlightedDrawable);
        states.addState(new int[] {android.R.attr.state_focused}, highlightedDrawable);
        states.addState(new int[] { }, new ColorDrawable(initialColor));
        return states;
    }

	/**
	 * Ripples exist from API 21 (LOLLIPOP); older devices get the state list.
	 */
	public static Drawable rippleOrStateDrawable(int initialColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return RippleDrawables.createRipple(initialColor);
        } else {
            return createStateDrawable(initialColor);
        }
    }

    public static Drawable defaultCellBackground() {
		return rippleOrStateDrawable(Color.WHITE);
	}

	/** Tints the given bitmap drawable in place and sizes it to its bitmap */
	public static Drawable tintDrawable(Drawable drawable, int color) {
		if(drawable == null)
			return null;
		// The drawable must be a BitmapDrawable or the cast throws. MULTIPLY keeps dark pixels
		// dark and scales light ones toward color; the same object is changed and returned.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		if(bitmap == null)
			return null;
		drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return drawable;
	}

	/**
	 * Loads the resource, tints it with MULTIPLY and sizes it to its bitmap. A drawable that is
	 * not a BitmapDrawable makes the cast throw, and the resource is then returned untinted; a
	 * resource that cannot be loaded at all, such as id 0, gives null.
	 */
	public static Drawable tintIcon(Context context, int rid, int color) {
		Drawable drawable = null;
		try {
			drawable = context.getResources().getDrawable(rid);
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			return drawable;
		} catch (Exception ex) {
			try {
				drawable = context.getResources().getDrawable(rid);
				return drawable;
			} catch (Exception exx) {

			}
		}
		return null;
	}

	/**
	 * Same as tintIcon but with SRC_IN, which paints every visible pixel in color while keeping
	 * its alpha, so the icon becomes a flat silhouette.
	 */
	public static Drawable tintIconSrcIn(Context context, int rid, int color) {
		Drawable drawable = null;
		try {
			drawable = context.getResources().getDrawable(rid);
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			return drawable;
		} catch (Exception ex) {
			try {
				drawable = context.getResources().getDrawable(rid);
				return drawable;
			} catch (Exception exx) {

			}
		}
		return null;
	}

    /**
     * Wraps the bitmap in a new BitmapDrawable, so the tint is set on the new object rather than
     * the loaded one. A StateListDrawable contributes the bitmap of its current state. Other
     * drawable kinds, and any failure, return null without a fallback.
     */
    public static Drawable tintIconCopy(Context context, int rid, int color) {
        Drawable drawable = null;
        try {
            drawable = context.getResources().getDrawable(rid);
            Bitmap bitmap = null;
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable)drawable).getBitmap();
            } else if(drawable instanceof StateListDrawable) {
                Drawable current = ((StateListDrawable)drawable).getCurrent();

                bitmap = ((BitmapDrawable)current).getBitmap();

            }
            if(bitmap == null) {
                return null;
            }
            drawable = new BitmapDrawable(context.getResources(), bitmap);
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            return drawable;
        } catch (Exception ex) {
            return null;
        }
    }

	/**
	 * Copy variant for an existing drawable with the same rules: a BitmapDrawable, or a state list
	 * whose current state is a bitmap, else null.
	 */
	public static Drawable tintCopy(Context context, Drawable drawable, int color) {
		if(drawable == null)
			return null;
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable)drawable).getBitmap();
		} else if(drawable instanceof StateListDrawable) {
			Drawable current = ((StateListDrawable)drawable).getCurrent();
			bitmap = ((BitmapDrawable)current).getBitmap();
		} else {
			bitmap = null;
		}
		if(bitmap == null) {
			return null;
		}
		drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return drawable;
	}

    /**
     * Each answer is inflated without a parent and appended to root's container in sortorder
     * descending order, with name as the question and value as the answer.
     */
    public static void addRegistrantAnswers(final Fragment fragment, String registrantId, final View root) {
        List<DataRow> metaValues = Database.query("registrantmetavalue", "registrantid", registrantId, "sortorder +0 DESC");
        for (DataRow row : metaValues) {
            LayoutInflater inflater = LayoutInflater.from(fragment.getContext());
            View view = inflater.inflate(R.layout.cell_question_answer, null);
            ((TextView) view.findViewById(R.id.question)).setText(row.getString("name"));
            ((TextView) view.findViewById(R.id.answer)).setText(row.getString("value"));
            ((LinearLayout) root.findViewById(R.id.container)).addView(view);
        }
    }

	/**
	 * A null activity or a missing action bar changes nothing.
	 */
	public static void setActionBarTitle(TCActivity activity,String txt){
		if(activity != null){
			ActionBar actionBar  = activity.getSupportActionBar();
			if(actionBar != null)
				actionBar.setTitle(txt);
		}
	}

	/** Exits the app unless exactly five hashes are given and one of them matches a signature of the app */
	public static void verifySignatures(String[] hashes) {
		try {
			if (hashes == null || hashes.length != 5) {
				AppConfig2.Log2.log("AT", "S ws");
				System.exit(0);
				return;
			}
			// matched turns true once any hash matches any signature and is never reset; the loop
			// still visits every hash, and a blank hash exits at once.
			boolean matched = false;
			for (String hash : hashes) {
				if (StringUtils.isBlank(hash)) {
					AppConfig2.Log2.log("FRD_AT", "S not found");
					System.exit(0);
					return;
				}
				// Each hash is compared in two forms: Base64-decoded, and as given.
				String decoded = new String(Base64.decode(hash.getBytes(), 0));
				Signature[] signatures = TCApplication.getSignatures();
				if (signatures != null && signatures.length >= 0) {
					for (Signature signature : signatures) {
						try {
							MessageDigest md = MessageDigest.getInstance("SHA");
							md.update(signature.toByteArray());
							// Each certificate is SHA-digested and Base64-encoded with the default
							// flags, which end the output with a line break; trim lets the raw
							// hash compare without it, while the decoded form must include it.
							String digest = Base64.encodeToString(md.digest(), 0);
							if (digest.equals(decoded) || digest.trim().equals(hash))
								matched = true;
						} catch (Exception e) {
							AppConfig2.Log2.log("FRD_AT", "Error : " + e.getMessage());
						}
					}
				} else {
					AppConfig2.Log2.log("FRD_AT", "Sig not found");
					// With no signatures the method logs and returns without exiting.
					return;
				}
			}
			if (!matched) {
				AppConfig2.Log2.log("FRD_AT", "T");
				System.exit(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AppConfig2.Log2.log("FRD_AT", "S check finished");
		}
	}

    /**
     * Adds a labeled checkbox that starts checked when the row's value is 1 (a missing value
     * counts as 0). Each toggle stores the answer as an attendees meta value keyed to this device
     * and pushes it to SyncService.
     */
    public static void addCheckBox(final ViewGroup parentView, final DataRow row, final String eventId) {
		LabeledCheckBox checkBox = new LabeledCheckBox(parentView.getContext(), row.getString("name"), new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The JSON copy is what gets synced; if building it throws, the array stays empty
				// and the sync still runs.
				JSONArray metaArray = new JSONArray();
				JSONObject metaObj = new JSONObject();
				try {
					metaObj.put("metaId", row.getString("id"));
					metaObj.put("parentType", "attendees");
					metaObj.put("name", row.getString("name"));
					metaObj.put("type", row.getString("type"));
					metaObj.put("parentId", DeviceUtils.getDeviceId(parentView.getContext()));
					metaObj.put("value", isChecked ? "1" : "0");
			metaObj.put("language", LocaleUtils.getLanguage(parentView.getContext(), eventId));
			metaArray.put(metaObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ContentValues values = new ContentValues();
					values.put("metaId", row.getString("id"));
					values.put("parentType", "attendees");
			values.put("parentId", DeviceUtils.getDeviceId(parentView.getContext()));
					values.put("type", row.getString("type"));
					values.put("name", row.getString("name"));
					values.put("value", isChecked ? "1" : "0");
					values.put("sortorder", row.getString("sortorder"));

					// The row is matched by name, parentType and parentId; when the update touches
					// no rows the values are inserted, so the first toggle creates the row and
					// later toggles update it.
					String whereClause = String.format("name == '%1$s' AND parentType == '%2$s' AND parentId == '%3$s'", escapeSql(values.getAsString("name")), escapeSql(values.getAsString("parentType")), escapeSql(values.getAsString("parentId")));
					int rows = Database.update("metavalues", values, whereClause);
					if(rows == 0)
						Database.insert("metavalues", values);


				SyncService.sync(parentView.getContext(), metaArray);
			}
		}, row.getString("value", "0").equals("1"));

		parentView.addView(checkBox);
	}
}
