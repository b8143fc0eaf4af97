package com.lanlalix.yourdpd;

import android.app.Activity;

/**
 * The app's launcher activity, opened by a tap on a notification with the payload as extras. In
 * the full app it hosts the React Native screens, which are not part of this project.
 */
public class MainActivity extends Activity {
}
