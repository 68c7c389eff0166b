package com.cydevia.laguhijaudaun;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the content view through the subclass's hook, puts up the
 * toolbar with Up navigation where a parent screen can be reached, and hands the toolbar colour to
 * the subclass once its content is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Finds whether one of a screen's parent classes is an activity that Up can go to. */
    static class ParentChecker {
        boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // not part of this app
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Called when an ad that was held back may load. */
    public void onDelayedAdLoad() {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** -1 for either colour means none. */
    protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) || showMenu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has built its views by now.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtil.getAttrColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
