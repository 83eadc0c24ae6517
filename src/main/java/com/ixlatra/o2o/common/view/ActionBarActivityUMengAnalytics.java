package com.ixlatra.o2o.common.view;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities. It adds nothing to AppCompatActivity; the app does no analytics.
 */
public class ActionBarActivityUMengAnalytics extends AppCompatActivity {
}
