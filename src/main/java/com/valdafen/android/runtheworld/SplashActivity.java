package com.valdafen.android.runtheworld;

import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher screen: hands over to TutorialActivity, which decides whether to show the slides.
 */
public class SplashActivity extends RtwBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, TutorialActivity.class));
        finish();
    }
}
