package com.rennonor.djopus.fulloffline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate asks the subclass for its layout, makes the layout's
 * R.id.toolbar the action bar when the screen enables it, and reports the toolbar colours once.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Finds out whether a screen's parent screens exist in this app. */
    public static class ParentChecker {
        /**
         * True when any class named by the activity's getParentClassNamesArray() can be loaded.
         * The style names the parent screens' design family; this build has only one.
         */
        public boolean isReachable(final AndromoActivity activity, final String style) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(name, false, activity.getClassLoader());
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this app, try the next one
                }
            }
            return false;
        }
    }

    /** Sets the screen's layout, which holds the R.id.toolbar Toolbar. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        }
        // No palette is taken from a toolbar image here: -1 tells the screen to use its theme.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(final int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /** Called once from onCreate with the toolbar's colours, -1 for none. */
    protected void onToolbarSwatchReady(final int darkMutedColor, final int fillColor) {
    }

    /** The screens inflate their own items and finish with this; the base adds none. */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean flag) {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }
}
