package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.AppFragment;
import com.melvovio.app.FragmentHostActivity;
import com.melvovio.app.modules.activityFeed1.ActivityFeedFragment;
import com.melvovio.app.modules.activityFeed1.TopicSelectionFragment;

/**
 * Opens fragment screens: every screen runs in FragmentHostActivity, which builds the fragment
 * whose class name travels in the "clazz" extra, with the intent's extras as arguments.
 */
public class Navigator {
    /**
     * These class names are what createFragment instantiates from the "clazz" extra.
     */
    public static final String ACTIVITY_FEED = ActivityFeedFragment.class.getName();
    public static final String SELECT_TOPICS = TopicSelectionFragment.class.getName();

    /** ActivityChild: the host is started on top of the calling activity. */
    public enum ActivityType { ActivityChild }

    public static void navigate(Activity activity, Intent intent, String fragmentName, String title, ActivityType type, boolean showNav, boolean slideIn) {
        // The caller's intent is reused, so its own extras also reach the fragment as arguments.
        intent.setClass(activity, FragmentHostActivity.class);
        intent.putExtra("clazz", fragmentName);
        intent.putExtra("title", title);
        intent.putExtra(AppFragment.KEY_SHOW_NAV, showNav);
        intent.putExtra(AppFragment.EXTRA_SLIDE_IN, slideIn);
        activity.startActivity(intent);
        // Must follow startActivity directly to apply to this start.
        if (slideIn)
            activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    public static AppFragment createFragment(Activity activity, Intent intent) {
        String clazz = intent.getStringExtra("clazz");
        // The activity must be a FragmentActivity and the class an AppFragment, or the casts
        // throw.
        AppFragment fragment = (AppFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .getFragmentFactory().instantiate(activity.getClassLoader(), clazz);
        // All extras, including "clazz" and "title", become the fragment's arguments.
        fragment.setArguments(intent.getExtras());
        return fragment;
    }
}
