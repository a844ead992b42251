/*
 * Base for dashboard screens. In onCreate it either hides the action bar or, when selectedIndex is
 * still -1, finds this screen's position in getDashboardClassNames by comparing package-qualified
 * class names; it then loads a content ad if the subclass asks for one. The options menu gains an
 * always-visible share item; a selection of it starts a share intent, and any other item goes
 * first to MenuActions and then to the superclass.
 */
package com.telnevio.suaracolibri;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Base activity for dashboard screens: optional hidden action bar, content ad and share menu item.
 */
public abstract class DashboardActivity extends AndromoRecyclerActivity {
    protected abstract boolean hasHiddenActionBar();

    protected abstract boolean hasContentAd();

    private ImageView backgroundImage;
    // The active index within the dashboard, -1 if not found
    int selectedIndex = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (hasHiddenActionBar()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else if (selectedIndex == -1) // Dashboard
        {
            String dashboardClassNames[] = getDashboardClassNames();
            String fullClassName = getClass().getName();
            String className = getPackageName() + ".";
            selectedIndex = -1;
            // Example: if getDashboardClassNames returns two entries with this class's simple name
            // second, fullClassName equals the package name plus a dot plus that entry, so
            // selectedIndex becomes 1; with no match it stays -1.
            for (int n = 0, length = dashboardClassNames.length; n < length; n++)
            {
                if (fullClassName.equals(className + dashboardClassNames[n]))
                {
                    selectedIndex = n;
                    break;
                }
            }
        }

        if (hasContentAd())
        {
            LinearLayout adLayout = findViewById(R.id.contentAdLayout);
            ContentAds.load(this, adLayout);
        }

        ContentAds.refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        if (mi != null) {
            mi.inflate(R.menu.dashboard_options_menu, menu);
        }

        // The share item is added in code after inflating the menu resource, with group 0 and
        // order 0.
        MenuItem menuItem = menu.add(0,
                R.id.share, 0, R.string.options_menu_share);
        if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.share)
        {
            Intent shareIntent = ShareIntents.create(this);
            startActivity(shareIntent);
            return true;
        }

        // MenuActions gets the item first; the superclass handles it only when that call returns
        // false.
        return MenuActions.handle(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
