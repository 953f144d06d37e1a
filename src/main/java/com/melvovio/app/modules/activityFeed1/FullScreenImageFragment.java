/*
 * Shows one image full screen on a black background, with the poster's avatar or initials and name
 * above it. onCreate reads the first name, last name, image URL and profile URL from the fragment
 * arguments and finishes the host activity when there is no image URL. onViewCreated then binds
 * those fields into the inflated layout. The close button finishes the whole host activity rather
 * than popping this fragment.
 */
package com.melvovio.app.modules.activityFeed1;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import com.melvovio.app.AppFragment;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.ImageLoader2;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UiUtils;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import settings.AppSettings;

public class FullScreenImageFragment extends AppFragment {
    private String firstName;
    private String lastName;
    private String imageUrl;
    private String profileUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extra = getArguments();
        if (extra != null) {
            // Each key defaults to an empty string, so the fields are non-null after this block.
            // They stay null only when no arguments were set.
            firstName = extra.getString("KEY_FIRST_NAME", "");
            lastName = extra.getString("KEY_LAST_NAME", "");
            imageUrl = extra.getString("KEY_IMAGE_URL", "");
            profileUrl = extra.getString("KEY_PROFILE_URL", "");
        }
        // This also catches a missing bundle: imageUrl then stays null, so the host screen is
        // finished.
        if (StringUtils.isEmpty(imageUrl)) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_full_screen_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The action bar is hidden only when the host is a BaseActivity that has a support action
        // bar. Other hosts keep their bar.
        if (getActivity() instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().hide();
            }
        }
        view.setBackgroundColor(Color.BLACK);
        ImageView ivProfile = (ImageView) view.findViewById(R.id.iv_profile_picture);
        TextView tvInitial = (TextView) view.findViewById(R.id.tv_initial);
        TextView tvName = (TextView) view.findViewById(R.id.tv_name);
        tvName.setTextColor(Color.WHITE);
        ImageView image = (ImageView) view.findViewById(R.id.iv_image);
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() can be null if the fragment was detached before the click arrived.
                if (getActivity() != null) getActivity().finish();
            }
        });
        // With no profile URL, the avatar is swapped for initials built from the two name parts.
        // Otherwise the avatar is loaded with the exhibitors icon passed to the loader.
        if (StringUtils.isEmpty(profileUrl)) {
            ivProfile.setVisibility(View.GONE);
            tvInitial.setVisibility(View.VISIBLE);
            tvInitial.setText(StringUtils.getInitials(firstName, lastName));
        } else {
            ivProfile.setVisibility(View.VISIBLE);
            tvInitial.setVisibility(View.GONE);
            ImageLoader2.loadImage(ivProfile, profileUrl, R.drawable.icon_exhibitors);
        }
        StringBuilder builder = new StringBuilder();
        // The space is added only after a first name. For example, "Ann" with no last name gives
        // "Ann ", and no name at all gives "" (the name view stays empty).
        if (!StringUtils.isEmpty(firstName)) {
            builder.append(firstName).append(" ");
        }
        if (!StringUtils.isEmpty(lastName)) {
            builder.append(lastName);
        }
        tvName.setText(builder);
        ImageLoader2.loadImage(image, imageUrl);
        UiUtils.applyFonts((ViewGroup) view);
        // The initials take the app's textcolor setting, not the white used for the name.
        tvInitial.setTextColor(AppSettings.getColor("textcolor"));
    }
}
