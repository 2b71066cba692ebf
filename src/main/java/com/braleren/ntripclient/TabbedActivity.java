/*
 * Hosts the app's three tabs behind a bottom navigation bar and shows one tab's fragment at a time
 * in the content container. onCreate wires the bar's listener and opens the Rover tab. Each later
 * selection maps a menu id to a tab value and passes it to ChangeFragment, which builds a fresh
 * fragment and swaps it in.
 */
package com.braleren.ntripclient;

import android.app.NotificationManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class TabbedActivity extends AppCompatActivity {
    private enum NavigationFragment {Rover, Base, Util}

    NotificationManager mNotificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed);
        BottomNavigationView navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Fills the empty content container with the Rover tab before any item is tapped.
        ChangeFragment(NavigationFragment.Rover);
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Returning true marks the tapped item as selected; an id outside the three tabs
            // returns false and leaves the selection unchanged.
            switch (item.getItemId()) {
                case R.id.navigation_base:
                    ChangeFragment(NavigationFragment.Base);
                    return true;
                case R.id.navigation_rover:
                    ChangeFragment(NavigationFragment.Rover);
                    return true;
                case R.id.navigation_util:
                    ChangeFragment(NavigationFragment.Util);
                    return true;
            }
            return false;
        }
    };

    private void ChangeFragment(NavigationFragment _fragment){
        Fragment curFragment = getSupportFragmentManager().findFragmentByTag("Control");
        if (curFragment != null) {
            curFragment.isVisible();
        }
        // Each call creates a new fragment instance, so a tab's fields start over whenever it is
        // reopened, and replace removes the previous tab's fragment from the container.
        Fragment newFragment = null;
        switch (_fragment) {
            case Rover:
                newFragment = new RoverFragment();
                break;
            case Base:
                newFragment = new BaseFragment();
                break;
            case Util:
                newFragment = new UtilFragment();
                break;
        }
        if(newFragment!= null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, newFragment).commit();
        }
    }
}
