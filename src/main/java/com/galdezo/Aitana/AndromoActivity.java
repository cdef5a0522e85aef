/*
 * Gives every screen the same start-up order: onCreate runs the subclass's setContentView hook,
 * installs the layout's toolbar as the support action bar when the subclass allows it, and turns
 * the Up arrow on or off from isParentReachable. onPostCreate reads colours from the toolbar
 * theme, or from the activity theme when there is none. It passes them to onToolbarSwatchReady and
 * queues onDelayedAdLoad on the decor view. Up presses go to onBackPressed only under the same
 * isParentReachable test that showed the arrow. The order is required: the layout must exist
 * before the toolbar lookup, and the action bar must be chosen before the Up flag is applied.
 */
package com.galdezo.Aitana;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. Its onCreate lets the screen set its layout through the
 * setContentView() hook and makes the layout's toolbar the action bar; after onCreate it hands
 * the screen the toolbar theme's colours (onToolbarSwatchReady) and, once the screen is up, asks
 * it to load its ad (onDelayedAdLoad).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached: true when one of the class names that
     * the screen's getParentClassNamesArray() gives is an activity declared by this app.
     */
    public static class ParentChecker {

        /** The navigation style is not used: only the declared parents count. */
        public boolean isReachable(AndromoActivity activity, String navigation) {
            // A null array means the screen declares no parent, so nothing counts as reachable.
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames == null) {
                return false;
            }
            PackageManager packageManager = activity.getPackageManager();
            // Names are tried in array order, and the first one that resolves ends the search; an
            // empty array falls through to false.
            for (String className : classNames) {
                try {
                    // The ComponentName pairs this app's package with the class name, so only
                    // activities this app declares resolve. Flags 0 asks for no extra data, since
                    // only whether the call throws matters.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app; try the next one
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar lookup below; otherwise findViewById
        // finds nothing and the toolbar is never installed.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps whatever action bar the window theme supplies,
            // which may be none.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // This is read after setSupportActionBar so the Up flag lands on the installed toolbar. It
        // is null when the theme gives no action bar and no toolbar was set.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has finished, so its views (the control bar) exist by now.
        Context toolbarContext = this;
        // A result of 0 is taken to mean there is no toolbar theme, so colours are read from the
        // activity's own theme.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarContext = ThemeUtils.themeContext(this, toolbarTheme);
        }
        // Because -1 stands for an unset colour, a theme without colorPrimary falls back to the
        // toolbar theme's window background.
        int mutedColor = ThemeUtils.resolveColor(toolbarContext, R.attr.colorPrimary);
        if (mutedColor == -1) {
            mutedColor = ThemeUtils.resolveColor(toolbarContext, android.R.attr.colorBackground);
        }
        onToolbarSwatchReady(mutedColor, ThemeUtils.resolveColor(toolbarContext, R.attr.colorAccent));
        // Posted from here, it runs after the first onResume, when the screen is up.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Up goes back, when the screen shows it (a parent is reachable). */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This is the same test that decided whether the arrow shows. On a screen without a
        // parent, a home item falls through to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Up is handled as Back: the current screen's back behaviour runs, and no intent for a
            // parent screen is built.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screens call this last from onCreateOptionsMenu(Menu), after inflating their own menu.
     * The flag asks for the base's own items; the base has none, so the menu shows as it is.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean baseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Shows the title on the toolbar and as the screen's title. */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        // The action bar may be absent; in that case only the activity title changes.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /** Called once the screen is up; the screens attach their ad here. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called after onCreate with the toolbar theme's colours: muted is its colorPrimary (or its
     * background), accent its colorAccent; -1 for a colour the theme doesn't set.
     */
    protected void onToolbarSwatchReady(int mutedColor, int accentColor) {
    }

    /** Sets the screen's layout; onCreate calls it first. */
    protected abstract void setContentView();

    /** True when the layout's toolbar (R.id.toolbar) is to be the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** True when the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The screen's kind, for analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /** The screen's title, for analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** Class names of the screens that may be this screen's parent. */
    public abstract String[] getParentClassNamesArray();

    /** True when a parent can be reached; the Up arrow shows then. */
    protected abstract boolean isParentReachable();

    /** True when the screen shows one item of a list. */
    protected abstract boolean isDetailActivity();
}
