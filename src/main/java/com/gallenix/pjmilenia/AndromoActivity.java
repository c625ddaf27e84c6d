package com.gallenix.pjmilenia;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's content and its action bar, tells the
 * screen the toolbar's colours once they are known, and gives the hooks that a screen overrides.
 */
public class AndromoActivity extends AppCompatActivity {
    /** The delay after creation before onDelayedAdLoad is called. */
    private static final long AD_LOAD_DELAY = 1000;

    /**
     * Created with the activity on the main thread, so the delayed load runs there.
     */
    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Decides whether a screen's parent can be reached by up navigation: one of the class names
     * that the screen gives is a class of this app.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            // Only screens of this base class name their parents.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // Empty names are skipped; a name counts only when it loads as a class and
                    // that class is an Activity.
                    if (name.length() > 0 && Activity.class.isAssignableFrom(Class.forName(name))) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // not a class of this app
                }
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set first; the action bar is read after it, and the views exist by
        // onPostCreate.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // Null when the theme gives no action bar; then neither the up arrow nor hiding applies.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow is shown for detail screens and for screens whose parent is
                // reachable.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // setStatusBarColor exists only from API 21.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    /** The toolbar's colours are known once the screen has its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // onPostCreate runs after onCreate and onStart, so the screen's views exist when it is
            // told the colours.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                    ColorUtils.getAccentColor(this));
        }
        // Posted on every creation and taken off again in onDestroy.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onDestroy() {
        // So onDelayedAdLoad never runs for a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's content; called from onCreate before the screen looks up its views. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            // Without an action bar, the title goes to the window.
            setTitle(titleRes);
        }
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Called with the toolbar's colour and the accent colour; -1 means no colour. */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    /**
     * The screen's own items are already in the menu. With addCommonItems false, nothing is
     * added to them.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up goes back to the parent screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this screen, so the screen below in the back stack shows; no parent is
            // started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called some time after the screen is created, when an ad may be loaded. */
    public void onDelayedAdLoad() {
    }

    /** The class names of the screens above this one. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** True when the screen colours the window itself; otherwise the status bar is coloured here. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        // Gives "null" when the screen has no title.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }
}
