/*
 * Stand-in for the support library's DrawerLayout: a FrameLayout whose child with a layout_gravity
 * is the drawer. The drawer starts hidden, and opening or closing it shows or hides it over the
 * content and tells the listener once the drawer would have finished sliding.
 */
package android.support.v4.widget;

import android.content.Context;
import android.support.v4.app.ActionBarDrawerToggle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    /** How long the drawer takes to slide open or shut. */
    private static final int SLIDE_MILLIS = 250;
    private ActionBarDrawerToggle listener;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View drawer = drawer();
        if (drawer != null) {
            drawer.setVisibility(View.GONE);
        }
    }

    /** The drawer: the child laid out with a gravity. */
    public View drawer() {
        for (int i = 0; i < getChildCount(); i++) {
            int gravity = ((LayoutParams) getChildAt(i).getLayoutParams()).gravity;
            if (gravity != Gravity.NO_GRAVITY && gravity != -1) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the drawer. */
    public void openDrawer(View drawerView) {
        // Any non-null view is shown here; the support library's DrawerLayout throws for a view
        // that is not a drawer.
        if (drawerView != null && !isDrawerOpen(drawerView)) {
            drawerView.setVisibility(View.VISIBLE);
            drawerView.bringToFront();
            postDelayed(() -> {
                if (listener != null) {
                    listener.onDrawerOpened(drawerView);
                }
            }, SLIDE_MILLIS);
        }
    }

    /** Closes the drawer. */
    public void closeDrawer(View drawerView) {
        if (drawerView != null && isDrawerOpen(drawerView)) {
            drawerView.setVisibility(View.GONE);
            postDelayed(() -> {
                if (listener != null) {
                    listener.onDrawerClosed(drawerView);
                }
            }, SLIDE_MILLIS);
        }
    }

    /** Whether the drawer is open. */
    public boolean isDrawerOpen(View drawerView) {
        return drawerView != null && drawerView.getVisibility() == View.VISIBLE;
    }

    /** The shadow that the open drawer casts over the content: this stand-in draws none. */
    public void setDrawerShadow(int shadowDrawable, int gravity) {
    }

    /** The listener told when the drawer opens or closes. */
    public void setDrawerListener(ActionBarDrawerToggle toggle) {
        listener = toggle;
    }
}
