package com.mivorio.dev230101.app298732;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's content through the setContentView() hook and shows
 * its title in the action bar.
 */
public abstract class MivorioActivity extends FragmentActivity {

    /**
     * Tells whether a screen's parent, named in its manifest entry, can be opened.
     */
    public static class ParentChecker {

        boolean isReachable(Activity activity, String style) {
            Intent parent = activity.getParentActivityIntent();
            // True only when the manifest names a parent and an installed activity answers its
            // intent.
            return parent != null && parent.resolveActivity(activity.getPackageManager()) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs inside super.onCreate of each subclass, so the layout is in place once that call
        // returns.
        setContentView();
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract void onToolbarSwatchReady(int color, int titleColor);

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Called when an ad that was put off may load now.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Shows the title in the action bar when the screen has one.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getActionBar();
        // Both the screen's own choice and an existing action bar are needed.
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * The screen has inflated its own items; the app adds no common items, so the menu shows.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
