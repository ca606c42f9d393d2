/*
 * Stand-in for the AppCompat ActionBar, under the short name the app's code uses. It hands on to
 * the framework's android.app.ActionBar.
 */
package android.support.v7.app;

import android.app.ActionBar;

public final class a {
    private final ActionBar actionBar;

    public a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void c(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    public void c(int indicator) {
        actionBar.setHomeAsUpIndicator(indicator);
    }

    public void b(boolean showTitle) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void b(int mode) {
        actionBar.setNavigationMode(mode);
    }

    public void a(CharSequence title) {
        actionBar.setTitle(title);
    }

    public void a(int title) {
        actionBar.setTitle(title);
    }
}
