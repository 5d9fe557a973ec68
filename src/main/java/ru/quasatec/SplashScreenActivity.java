/*
 * Declares an empty activity with no behaviour beyond the Activity base class.
 */
package ru.quasatec;

import android.app.Activity;

public class SplashScreenActivity extends Activity {

}
