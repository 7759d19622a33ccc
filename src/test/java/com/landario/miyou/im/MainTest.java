/*
 * Drives the Main tab host through Robolectric against the local server that AppTestBase points
 * preferences at. Each test overrides preference keys before starting Main, so Main reads them as
 * it is created. The tests cover four cases: a stale server address is replaced by the one
 * discovery returns; tab clicks swap the single embedded child activity and record the index in
 * VISIT_LAST_TAB; an unset nickname raises a dialog that opens M_Mo_MySelf; and back raises an
 * exit prompt whose positive button clears RUNNING and finishes Main.
 */
package com.landario.miyou.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Tab host (Main) and server discovery. */
@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTestBase {

    @Test
    public void serverDiscoveryStoresTheDirectorysAddress() {
        // The address and port written here are not the local server's, so the test passes only
        // once Main's discovery writes the local server's address back while RUNNING is false.
        sp.edit().putString("CACHE_SERVER_IP", "203.0.113.10").putInt("CACHE_SERVER_PORT", 88).putBoolean("RUNNING", false).commit();
        start(Main.class, new Intent());
        // waitFor idles the main looper every 20 ms for up to 20 s, which gives discovery on a
        // background thread time to store the port. The IP is checked only after the port matches.
        waitFor(() -> sp.getInt("CACHE_SERVER_PORT", 0) == server.httpPort);
        assertEquals("127.0.0.1", sp.getString("CACHE_SERVER_IP", ""));
    }

    @Test
    public void tabsSwitchAndTheLastOneIsKept() {
        // signUp stores this account in preferences and registers it over HTTP before Main starts.
        signUp(newPhone(), "secret1");
        // The tabs array below is in click order, so a stored index of 3 should open M_Topics
        // first.
        sp.edit().putBoolean("RUNNING", true).putInt("VISIT_LAST_TAB", 3).commit();
        Main main = start(Main.class, new Intent()).get();
        assertEquals("M_Topics", currentTab(main));
        GridView bar = (GridView) main.findViewById(R.id.tabBar);
        String[] tabs = { "M_NearbyUsers", "M_RecentContacts", "M_MyFriend", "M_Topics", "M_More" };
        // Clicking position i must show tabs[i] and store i. For example, i = 1 shows
        // M_RecentContacts and stores 1. The loop also clicks the tab that is already open.
        for (int i = 0; i < tabs.length; i++) {
            bar.performItemClick(bar, i, i);
            assertEquals(tabs[i], currentTab(main));
            assertEquals(i, sp.getInt("VISIT_LAST_TAB", -1));
        }
        // After five switches the container still holds one child, so each switch replaces the
        // previous tab's view instead of adding to it.
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.tabContainer)).getChildCount());
    }

    @Test
    public void incompleteProfileDialogOpensMyProfileOrWaits() {
        signUp(newPhone(), "secret1");
        // The test expects this stored real name to count as an unset nickname, so Main raises the
        // profile prompt while it starts.
        sp.edit().putBoolean("RUNNING", true).putString("USER_REALNAME", "昵称未设").commit();
        Main main = start(Main.class, new Intent()).get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString().contains("设置您昵称"));
        ((Button) dialog.findViewById(R.id.custom_dialog_positiveButton)).performClick();
        // The positive button must open M_Mo_MySelf with NEED_LOADING_MYSELF false and dismiss the
        // prompt.
        Intent next = org.robolectric.Shadows.shadowOf((android.app.Activity) main).getNextStartedActivity();
        assertEquals(M_Mo_MySelf.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getExtras().getBoolean("NEED_LOADING_MYSELF"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backAsksToExitAndClearsRunning() {
        signUp(newPhone(), "secret1");
        // A real nickname keeps the profile prompt away, so the latest dialog after back is the
        // exit prompt.
        sp.edit().putBoolean("RUNNING", true).putString("USER_REALNAME", "小明").commit();
        Main main = start(Main.class, new Intent()).get();
        back(main);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定要退出吗?", ((TextView) dialog.findViewById(R.id.custom_dialog_message)).getText().toString());
        ((Button) dialog.findViewById(R.id.custom_dialog_negativeButton)).performClick();
        // The negative button keeps RUNNING set and leaves Main open, so back can be pressed
        // again.
        assertTrue(sp.getBoolean("RUNNING", false));
        back(main);
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positiveButton)).performClick();
        assertFalse(sp.getBoolean("RUNNING", true));
        assertTrue(main.isFinishing());
        // A fresh Main opened on TAB_FRIEND must raise the same exit prompt when back is pressed.
        sp.edit().putBoolean("RUNNING", true).putInt("VISIT_LAST_TAB", Main.TAB_FRIEND).commit();
        Main onFriends = start(Main.class, new Intent()).get();
        back(onFriends);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("确定要退出吗?", ((TextView) dialog.findViewById(R.id.custom_dialog_message)).getText().toString());
    }

    /** Back pressed at once, the key going down and up through Main's window. */
    private static void back(Main main) {
        // Down and up are dispatched through the decor view, so the press takes the window's key
        // path rather than a direct onBackPressed call.
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static String currentTab(Main main) {
        // The open tab is read from the LocalActivityManager's current activity, whose simple
        // class name matches the entries in the tabs array.
        return main.getLocalActivityManager().getCurrentActivity().getClass().getSimpleName();
    }
}
