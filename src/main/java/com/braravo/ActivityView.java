/*
 * An empty Activity subclass that adds nothing to the platform Activity.
 */
package com.braravo;

import android.app.Activity;

public class ActivityView extends Activity {
}
