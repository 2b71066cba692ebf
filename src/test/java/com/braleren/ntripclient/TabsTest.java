/*
 * Robolectric tests of the tabbed main screen: they launch TabbedActivity, switch tabs through the
 * bottom navigation view, and check the title and the fragment held in R.id.content. They also
 * check the help dialogs behind the info icons and the utility tab's version text and link. The
 * start and select helpers follow each launch or tab change with Host.pump(100) before anything is
 * asserted. assertHelp reads whatever dialog ShadowAlertDialog reports as the latest, so it must
 * run right after the click that opens the dialog being checked.
 */
package com.braleren.ntripclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class TabsTest extends AppTest {

    private TabbedActivity start() {
        TabbedActivity activity = Host.launch(TabbedActivity.class);
        Host.pump(100);
        return activity;
    }

    private void select(TabbedActivity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(item);
        Host.pump(100);
    }

    @Test
    public void opensOnRoverAndSwitchesTabs() {
        TabbedActivity activity = start();
        // The launch itself must land on the rover tab, both in the title and in the fragment
        // placed in R.id.content.
        assertEquals("Alpha+ Rover", activity.getTitle().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof RoverFragment);

        select(activity, R.id.navigation_base);
        assertEquals("Alpha+ Base", activity.getTitle().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof BaseFragment);

        select(activity, R.id.navigation_util);
        assertEquals("Alpha+ Utility", activity.getTitle().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof UtilFragment);

        // Coming back to a tab already visited must restore its title, not keep the utility one.
        select(activity, R.id.navigation_rover);
        assertEquals("Alpha+ Rover", activity.getTitle().toString());
    }

    private void assertHelp(String title, String message, String link) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        TextView demo = dialog.findViewById(R.id.demo);
        assertEquals("Demo Video", demo.getText().toString());
        // "Demo Video" is ten characters, so the range 0 to 10 covers the whole label; if it holds
        // no URLSpan, spans[0] throws and the test fails.
        URLSpan[] spans = ((Spanned) demo.getText()).getSpans(0, 10, URLSpan.class);
        assertEquals(link, spans[0].getURL());
    }

    @Test
    public void helpDialogsShowTitleMessageAndDemoLink() {
        TabbedActivity activity = start();
        activity.findViewById(R.id.imageViewInfo0).performClick();
        Host.pump(100);
        assertHelp(activity.getString(R.string.info0_title), activity.getString(R.string.info0_message), activity.getString(R.string.demo_link0));

        select(activity, R.id.navigation_base);
        // imageViewInfo3 is looked up only after the base tab has been selected and pumped.
        activity.findViewById(R.id.imageViewInfo3).performClick();
        Host.pump(100);
        assertHelp(activity.getString(R.string.info3_title), activity.getString(R.string.info3_message), activity.getString(R.string.demo_link3));
    }

    @Test
    public void utilTabShowsVersionAndOpensVendorSite() {
        TabbedActivity activity = start();
        select(activity, R.id.navigation_util);
        // The expected version is a fixed literal, not read from a resource, so it must be updated
        // whenever the shown version changes.
        assertEquals("1.17", ((TextView) activity.findViewById(R.id.textAppVersion)).getText().toString());

        activity.findViewById(R.id.textInfo).performClick();
        // This gives the intent the click started, or null if none was started, in which case the
        // next line fails with an exception.
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // Uri equality compares the parsed string forms, so the scheme, host and any trailing
        // slash must match exactly.
        assertEquals(Uri.parse("https://www.vendor.example"), browse.getData());
    }
}
