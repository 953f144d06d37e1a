package com.melvovio.app;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.melvovio.app.views.ColouredToolbar;

import java.util.HashMap;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Root of every screen: puts a toolbar above the layout given to setContentView and makes it the
 * support action bar, and keeps the subscriptions of the screen until it is destroyed.
 */
public class TCActivity extends AppCompatActivity {

    /** Data kept for the running session; the application clears cached data while it is empty. */
    public static HashMap<String, Object> sessionData = new HashMap<>();

    private final CompositeDisposable errorHandler = new CompositeDisposable();
    private ColouredToolbar toolbar;
    private boolean noTitle;

    public CompositeDisposable getErrorHandler() {
        return errorHandler;
    }

    public ColouredToolbar getToolbar() {
        return toolbar;
    }

    /**
     * The window's own title bar is turned off before anything can install the window decor (some
     * screens set their layout before onCreate), so the toolbar serves as the action bar whatever
     * the theme says.
     */
    private void requestNoTitle() {
        if (!noTitle) {
            noTitle = true;
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestNoTitle();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        LinearLayout root = new LinearLayout(this);
        setContentView(root, getLayoutInflater().inflate(layoutResID, root, false));
    }

    @Override
    public void setContentView(View view) {
        setContentView(new LinearLayout(this), view);
    }

    private void setContentView(LinearLayout root, View content) {
        requestNoTitle();
        root.setOrientation(LinearLayout.VERTICAL);
        toolbar = new ColouredToolbar(this);
        TypedValue tv = new TypedValue();
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, tv, true))
            height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        super.setContentView(root);
        setSupportActionBar(toolbar);
    }

    /** The bar's up arrow closes the screen. */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        errorHandler.clear();
        super.onDestroy();
    }
}
