package com.melvovio.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melvovio.app.loopdcontainer.LoopdAccessCodeActivity;

/**
 * Launcher entry: hands the start intent's extras (for example from a tapped notification) on to
 * the access code screen and closes.
 */
public class SplashPicker extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, LoopdAccessCodeActivity.class);
        if (getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        finish();
    }
}
