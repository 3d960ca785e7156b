/*
 * Base activity that sets a screen's layout, installs its toolbar as the action bar, and enables
 * the Up arrow when the subclass allows it. After creation it hands the toolbar's background and
 * text colours to the subclass. Subclasses answer the abstract questions, and onCreate asks for
 * setContentView before anything else, so the layout exists before the toolbar lookup. A handler
 * posts onDelayedAdLoad a fixed time after onCreate, and onDestroy cancels it. The hook therefore
 * runs at most once per instance and never after destruction.
 */
package com.cyrevik.abuali_anasheeds;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the layout, makes its Toolbar the action bar, tells the
 * subclass the toolbar's colours, and asks it once, a while after start, to load its ad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * How long after onCreate onDelayedAdLoad is called.
     */
    private static final long DELAYED_AD_LOAD_MILLIS = 3000L;

    /**
     * Created with the activity on the main thread, so the posted ad load also runs on that
     * thread.
     */
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether Up navigation may be shown: only when the manifest names a parent activity.
     */
    public static class ParentChecker {

        /**
         * style is the navigation style the screen asks for; the parent must exist in any style.
         */
        public boolean isParentAllowed(Activity activity, String style) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass sets its layout first; without it the toolbar lookup below would find
        // nothing.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The Up arrow is enabled only when the subclass says a parent can be reached.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }

        // Each onCreate posts one load, so a recreated instance asks again after its own delay.
        adHandler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    /**
     * Once the subclass has built its views, the toolbar's colours are handed to it: its
     * background and the text colour of the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Repeats the checks from onCreate, so the colour hook runs only on a screen that has a
        // toolbar.
        if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
            onToolbarSwatchReady(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary),
                    ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this,
                            ThemeUtils.findThemeAttr(this, R.attr.toolbar_theme))));
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a load that is still waiting, so onDelayedAdLoad never runs on a destroyed
        // screen.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        // Without a support action bar, the window's own title is set instead.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
        else {
            setTitle(titleResId);
        }
    }

    /**
     * primaryColor is the toolbar's background, or -1 if none; textColor its title colour.
     */
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * The screen has inflated its own items; the base adds none. Returns whether to show the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
