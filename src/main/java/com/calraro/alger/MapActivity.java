package com.calraro.alger;

import android.app.Activity;

/**
 * Declares the activity with no behavior of its own.
 */
public class MapActivity extends Activity {

}
