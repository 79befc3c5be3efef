package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content and toolbar, tells the screen its toolbar
 * colour once it is created, and navigates Up to the screen's parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Decides whether a screen has a parent screen to go Up to. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /** True when the screen names a parent; themeFamily is the style family of its toolbar. */
        boolean isReachable(Activity activity, String themeFamily) {
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    public AndromoActivity() {
        super();
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Class names of the screens that Up leads to, the first one preferred. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** The toolbar's background and text colours, -1 for one the base does not have. */
    protected void onToolbarSwatchReady(int actionBarColor, int textColor) {
    }

    /** Called after the screen is shown, when ads may load. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Finishes the options menu that the screen has filled. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addParentItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            intent.setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
