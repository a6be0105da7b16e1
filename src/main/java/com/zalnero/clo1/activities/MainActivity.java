package com.zalnero.clo1.activities;

import android.app.Activity;

/**
 * The app's home. The player's full-screen button opens it.
 */
public class MainActivity extends Activity {
}
