/*
 * Shows a one-page branded screen that offers fingerprint login. onCreate sets the layout, records
 * that the prompt was shown and reads the optional "login" and "passHash" extras into fields.
 * initViews then colours the wrapper and attaches an adapter whose single page holds a label, an
 * icon and a button. Pressing the button enables fingerprint login and sends a login analytics
 * event when both credentials are present. The button and back press both return REQUEST_TOUCHID
 * as the result code along with the starting intent.
 */
package com.melvovio.app.loopdcontainer;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConfig2;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TextBinder;
import com.melvovio.app.utils.UiUtils;
import com.melvovio.app.utils.UserSession;
import com.melvovio.app.views.loopdcontainer.LoopdContainerButton;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;
import settings.AppSettings;

public class FingerprintActivity extends TCActivity {
	
	private ViewPager	viewPager;
	private FingerprintPagerAdapter pagerAdapter;
	
	
	public class FingerprintPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // instantiateItem returns the inflated page view itself as its key, so an identity
            // comparison is enough to match a view to its item.
            return v == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int buttonTextColor = AppSettings.getColor("textcolorButtons");
            int buttonColor = AppSettings.getColor("buttonBackgroundColor");
            
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

            View wrapper = inflater.inflate(R.layout.loopd_container_wizard_screen, null);
          
            TextView label = (TextView) wrapper.findViewById(R.id.label);
            TextBinder.setText(wrapper, R.id.label, "login_label_enable_touchid");
            label.setTextColor(buttonTextColor);
            
            ImageView image = (ImageView) wrapper.findViewById(R.id.image);
			image.setImageResource(R.drawable.touch_id);
			UiUtils.tintIcon(FingerprintActivity.this, R.drawable.touch_id, buttonTextColor);

            LoopdContainerButton button = (LoopdContainerButton) wrapper.findViewById(R.id.button);
            TextBinder.setButtonText(button, "login_action_enable_touchid");
            // The button's colours are the inverse of the page's: its text uses the background
            // colour that initViews gives the wrapper, and its fill uses the label's text colour.
            button.setButtonTextColor(buttonColor);
            button.setButtonBackgroundColor(buttonTextColor);
            button.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View view) {
            		Analytics.FingerPrintSettings.enableFingerprintLogin(FingerprintActivity.this, true);
            		// Both extras must be non-empty for the analytics login to be sent. If either
            		// is absent, its field stays null and only the fingerprint setting is stored.
            		if (!StringUtils.isEmpty(login) && !StringUtils.isEmpty(passHash))
            			Analytics.AnalyticsLogger.sendLogin(FingerprintActivity.this, AppConfig2.senderId, UserSession.getInstance().getUserId(), login, passHash);
            		// The result code is the REQUEST_TOUCHID constant rather than a standard
            		// result, and the returned intent is the one that started this screen, extras
            		// included.
            		setResult(LoopdLoginActivity.REQUEST_TOUCHID, getIntent());
        			finish();
            	}
            });
            
            container.addView(wrapper);

            return wrapper;
        }


        @Override
        public int getCount() {
            return 1;

        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager keeps no adapter state across recreation, which fits
            // a single static page.
            return null;
        }
    }

	public void setupViewPager() {
		viewPager = (ViewPager) findViewById(R.id.viewerpager);

		pagerAdapter = new FingerprintPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
	}
	
	private String login;
	private String passHash;

	@Override
	public void onBackPressed() {
		// Back press reports the same result as the button, so the caller cannot tell enabling and
		// dismissing apart by result code alone.
		setResult(LoopdLoginActivity.REQUEST_TOUCHID, getIntent());
		finish();
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_loopd_wizard_branded);
		super.onCreate(savedInstanceState);
		Analytics.FingerPrintSettings.setFingerPrintPrompted(this, true);
		
		if (getIntent() != null) {
			if (getIntent().hasExtra("login"))
				login = getIntent().getStringExtra("login");
			if (getIntent().hasExtra("passHash"))
				passHash = getIntent().getStringExtra("passHash");
		}
		initViews();
	}
	
	
	public void initViews() {
		findViewById(R.id.wrapper).setBackgroundColor(AppSettings.getColor("buttonBackgroundColor"));

		setupViewPager();
	}

}
