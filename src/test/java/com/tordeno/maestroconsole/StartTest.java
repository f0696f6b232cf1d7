/*
 * Drives the launched main page under Robolectric through its first screen, its five bottom tabs
 * and the back key. Phone.startStubs runs once before any test in the class, and each test then
 * gets its own page from Phone.launch. Views are found by their id names, and checks read visible
 * texts, the selected tab image and whether a popup or dialog is showing.
 */
package com.tordeno.maestroconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start, page switching, and the back key and exit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void stubs() throws Exception {
        Phone.startStubs();
    }

    @Test
    public void startShowsKeypadNotConnectedAndLoadsTheVideoList() throws Exception {
        MainPage page = Phone.launch();
        assertNotNull(Phone.find(page, "keycode_5"));
        assertTrue(Phone.texts(page).contains(page.getString(R.string.click_open_device_list)));
        // The list may fill after launch returns, so the count is polled for up to 3000 ms instead
        // of read once.
        assertTrue("background videos listed", Phone.until(() -> page.bgvGridAdapter.getCount() == 4, 3000));
        assertNull("no GPS prompt while GPS is on", Phone.dialog());
    }

    @Test
    public void bottomTabsSelectTheirPages() throws Exception {
        MainPage page = Phone.launch();
        String[] tabs = {"nav_navigation", "nav_remote", "nav_song_search", "nav_reserved", "nav_favorite"};
        String[] shown = {"keycode_5", "remote_stop", "button_search", "reserved_title_play", "wheel_view"};
        // Walking from the last tab to the first makes the first tap move away from the keypad
        // page shown at start. The inner loop then checks that only image i is selected.
        for (int i = tabs.length - 1; i >= 0; i--) {
            Phone.tap(page, tabs[i]);
            // getGlobalVisibleRect is true only when the view has an area actually on screen, so a
            // page that exists but is hidden fails here.
            assertTrue(tabs[i], Phone.find(page, shown[i]).getGlobalVisibleRect(new android.graphics.Rect()));
            assertTrue(page.navImages[i].isSelected());
            for (int j = 0; j < tabs.length; j++) {
                assertEquals(i == j, page.navImages[j].isSelected());
            }
        }
    }

    @Test
    public void backClosesPopupLeavesSearchThenExitsOnSecondPress() throws Exception {
        MainPage page = Phone.launch();
        Phone.tap(page, "nav_song_search");
        Phone.tap(page, "text_sort_type");
        assertNotNull(Phone.popup());
        // The first back press only closes the sort popup and leaves the search page open.
        AppDriver.back(page);
        assertNull(Phone.popup());

        Phone.tap(page, "button_search");
        assertTrue(page.inSearchMode);
        AppDriver.back(page);
        assertFalse(page.inSearchMode);
        assertEquals(View.VISIBLE, page.searchArea.getVisibility());

        // With no popup open and search mode off, a back press shows the exit warning as a toast
        // and keeps the page; only the next press destroys it.
        AppDriver.back(page);
        assertFalse(page.isFinishing());
        assertTrue(Phone.texts(page).contains("toast: " + page.getString(R.string.exit_warning)));
        AppDriver.back(page);
        assertTrue("the app is closed without an error", page.isDestroyed());
    }
}
