package com.elravia.super_music_abdelhadi_blkhiyate;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. Its onCreate sets the screen's content through the no-argument
 * setContentView() hook and sets up the action bar, so a screen can look up its views and set its
 * title right after super.onCreate. Up navigation is offered only when a parent activity named by
 * the screen can be reached in this app.
 */
public abstract class AndromoActivity extends Activity {
    // The banner is loaded once more a little after the screen opens.
    private static final long DELAYED_AD_MILLIS = 3000L;

    /**
     * Main-thread handler for the delayed banner load; onDestroy removes the callback so it never
     * runs on a destroyed screen.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen has a parent it can go up to: one of the class names it lists that is
     * an activity of this app. The style the screen is drawn in does not change its parents.
     */
    static class ParentChecker {
        boolean isReachable(AndromoActivity activity, String style) {
            return activity.findParent() != null;
        }
    }

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /** Called with the action bar's colours once known; -1 stands for "no colour". */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    public void onDelayedAdLoad() {
    }

    /** Kept across a configuration change; nothing by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The framework hook hands over whatever the screen keeps, so screens override the custom
        // method only.
        return onRetainCustomNonConfigurationInstance();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is touched and before the screen's own code
        // after super.onCreate runs.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when the screen reports a reachable parent; with the
                // toolbar off, the bar is hidden instead.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // A screen closed within DELAYED_AD_MILLIS never gets onDelayedAdLoad, since onDestroy
        // removes this post.
        this.handler.postDelayed(this.delayedAdLoad, DELAYED_AD_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The action bar takes its colours from the theme; there is no swatch to hand on.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * The screens call this in place of the one-argument form. The flag asks for the base's own
     * items, of which there are none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            ComponentName parent = findParent();
            if (parent != null) {
                // With CLEAR_TOP, an instance of the parent already in the task is brought forward
                // and the screens above it close, instead of a new parent being stacked.
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // With no reachable parent, Up falls through to the framework's handling.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onDestroy() {
        this.handler.removeCallbacks(this.delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Returns the first listed name that the package manager resolves as an activity of this app.
     * Returns null when none resolves or the array is empty.
     */
    private ComponentName findParent() {
        for (String className : getParentClassNamesArray()) {
            ComponentName component = new ComponentName(this, className);
            try {
                getPackageManager().getActivityInfo(component, 0);
                return component;
            } catch (PackageManager.NameNotFoundException e) {
                // Not an activity of this app; try the next name.
            }
        }
        return null;
    }
}
