/*
 * Stand-in for the AppCompat activity, under the short name the app's code uses. It is a plain
 * android.app.Activity whose short-named helpers hand on to the framework's own.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.o;

public class d extends Activity {
    /** The fragment manager. */
    public o b() {
        return new o(getFragmentManager());
    }

    /** The action bar. */
    public a d() {
        return new a(getActionBar());
    }

    /** Rebuilds the options menu. */
    public void a() {
        invalidateOptionsMenu();
    }
}
