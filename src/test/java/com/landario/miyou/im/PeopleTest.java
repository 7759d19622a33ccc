/*
 * Tests the people screens under Robolectric, using the server and preferences kept by
 * AppTestBase. It covers nearby search with its filter dialog and paging, recent contacts, the
 * like, note, report and blacklist actions on a profile, both friend tabs with search by number,
 * and a profile's photo album. Every test signs up a new phone, adds other users with otherUser
 * and starts a screen with an Intent. It then clicks views as a user would and checks toasts, list
 * counts, the next started Intent and the server's records. Results that show up later are polled
 * with waitFor.
 */
package com.landario.miyou.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.landario.miyou.im.bean.User;
import com.landario.miyou.im.dao.impl.CacheDaoImpl;
import com.landario.miyou.im.dao.impl.WebDaoImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Nearby, Recent contacts, Friends, Blacklist and User profile. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest extends AppTestBase {

    /**
     * Passes the row view from the adapter's getView, and the position as both position and id, so
     * the list's item click listener sees a real row.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Works on whichever dialog opened last, so the filter button must be clicked just before this
     * call. The negative button is what closes the dialog and applies the chosen radios.
     */
    private static void chooseFilter(int... radios) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int radio : radios) {
            dialog.findViewById(radio).performClick();
        }
        // The radios are only clicked; nothing takes effect until this button is pressed.
        dialog.findViewById(R.id.custom_dialog_negativeButton).performClick();
    }

    @Test
    public void nearbyFiltersPagesRefreshesAndOpensAProfile() throws Exception {
        signUp(newPhone(), "secret1");
        List<String> near = new ArrayList<>();
        // Builds twelve users, each 0.001 degrees further north of 39.9, all with the value "50",
        // and only the first one female. The female filter and the profile check at the end both
        // rely on index 0 being that user.
        for (int i = 0; i < 12; i++) {
            near.add(otherUser(39.9 + (i + 1) * 0.001, 116.4, "50", i == 0 ? "女" : "男"));
        }
        M_NearbyUsers nearby = start(M_NearbyUsers.class, new Intent()).get();
        ListView list = (ListView) nearby.findViewById(R.id.nearby_user_list_list);
        nearby.findViewById(R.id.nearby_user_list_select).performClick();
        // After this filter the list shows 11 rows, and the saved preference becomes "46,100".
        chooseFilter(R.id.nearby_user_list_select_age_four);
        waitFor(() -> list.getAdapter().getCount() == 11);
        assertEquals("46,100", sp.getString("NEARBY_SELECT_AGE", ""));
        // The next page raises the count from 11 to 13. A third request finds nothing more and
        // shows the not-found toast.
        nearby.findViewById(R.id.list_foot_next_btn).performClick();
        waitFor(() -> list.getAdapter().getCount() == 13);
        nearby.findViewById(R.id.list_foot_next_btn).performClick();
        waitFor(() -> "哎，没找到耶！".equals(ShadowToast.getTextOfLatestToast()));

        nearby.findViewById(R.id.nearby_user_list_select).performClick();
        // Opening the dialog again must show the age radio already checked. This shows the saved
        // filter is read back into the dialog.
        assertTrue(((android.widget.RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.nearby_user_list_select_age_four)).isChecked());
        // Only the sex radio is clicked this time, so the age filter chosen earlier stays in force
        // alongside it.
        chooseFilter(R.id.nearby_user_list_select_sex_female);
        waitFor(() -> list.getAdapter().getCount() == 2);
        nearby.findViewById(R.id.nearby_user_list_refresh).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2 && !ShadowToast.getTextOfLatestToast().equals("x"));
        click(list, 0);
        Intent profile = shadowOf(nearby).getNextStartedActivity();
        assertEquals(Pu_LookupUser.class.getName(), profile.getComponent().getClassName());
        assertEquals(near.get(0), profile.getStringExtra("userPhone"));

        // Signing near.get(1) in over XMPP makes that user online. With both sexes and online-only
        // chosen, that user must be the first row.
        XMPPConnection connected = signInOverXmpp(near.get(1));
        nearby.findViewById(R.id.nearby_user_list_select).performClick();
        chooseFilter(R.id.nearby_user_list_select_sex_both, R.id.nearby_user_list_select_online_on);
        waitFor(() -> list.getAdapter().getCount() == 2
                && near.get(1).equals(((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("userPhone")));
        // Closes the extra XMPP session so it does not stay open after the test.
        connected.disconnect();
    }

    @Test
    public void recentContactsShowTheLastMessageWithEmoticonsAndOpenTheChat() throws Exception {
        signUp(newPhone(), "secret1");
        String other = otherUser(39.91, 116.4, "30", "女");
        User user = new WebDaoImpl(sp).getUser(other);
        user.setPerMarker("你好/smile");
        // Saves the user to the local cache only; the recent contacts screen is expected to read
        // its row from there.
        new CacheDaoImpl(sp).saveRecentUser(user);
        M_RecentContacts recent = start(M_RecentContacts.class, new Intent()).get();
        ListView list = (ListView) recent.findViewById(R.id.recent_user_list_list);
        View row = list.getAdapter().getView(0, null, list);
        CharSequence say = ((TextView) row.findViewById(R.id.recent_user_list_item_recent_say)).getText();
        assertEquals(1, ((Spanned) say).getSpans(0, say.length(), ImageSpan.class).length);
        click(list, 0);
        // Clicking a recent row opens a chat, addressed by the CHAT_FORM_ID extra rather than
        // userPhone.
        assertEquals(other, shadowOf(recent).getNextStartedActivity().getStringExtra("CHAT_FORM_ID"));
    }

    /** Opens the profile from the app's own list screen, as the user does. */
    private Pu_LookupUser profileOf(String phone) {
        // Fills the extras from the server's copy of the user, the way the app's own list does.
        // The icon path is built from the phone number, under /sdcard/miyou/icon/.
        User user = new WebDaoImpl(sp).getUser(phone);
        Intent intent = new Intent().putExtra("userPhone", phone).putExtra("userName", user.getUserName())
                .putExtra("userSex", user.getUserSex()).putExtra("findTag", user.getFindTag()).putExtra("userIcon", "/sdcard/miyou/icon/" + phone + ".jpg")
                .putExtra("distance", user.getDistance()).putExtra("workYears", user.getWorkYears())
                .putExtra("perMarker", user.getPerMarker()).putExtra("company", user.getCompany())
                .putExtra("userId", user.getUserId()).putExtra("online", user.getOnline());
        return start(Pu_LookupUser.class, intent).get();
    }

    @Test
    public void profileLikesNotesReportsAndBlacklists() throws Exception {
        String me = signUp(newPhone(), "secret1");
        // Refreshes the easy user list after sign-up and before the profile is opened.
        new WebDaoImpl(sp).refreshEasyUserList();
        String other = otherUser(39.91, 116.4, "30", "女");
        Pu_LookupUser profile = profileOf(other);
        // The user has no photo names yet, so the photos entry is hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.lookup_user_photos).getVisibility());
        View addRl = profile.findViewById(R.id.lookup_user_menu_rl_add_friend);

        // Setting a note is refused before the two users are friends, and the toast says so at
        // once, with no waiting.
        profile.findViewById(R.id.lookup_user_menu_backup_friend).performClick();
        assertEquals("请先加为好友", ShadowToast.getTextOfLatestToast());
        profile.findViewById(R.id.lookup_user_menu_add_friend).performClick();
        waitFor(() -> "成功标注为喜欢".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, addRl.getVisibility());
        // Liking writes a friend record keyed me + ">" + other, and that record must be valid.
        assertTrue(server.friends.get(me + ">" + other).getBoolean("isValid"));

        profile.findViewById(R.id.lookup_user_menu_backup_friend).performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.lookup_user_backup_dialog_value)).setText("九个字的备注太长了");
        note.findViewById(R.id.custom_dialog_positiveButton).performClick();
        assertEquals("备注不得超过8个字", ShadowToast.getTextOfLatestToast());
        ((EditText) note.findViewById(R.id.lookup_user_backup_dialog_value)).setText("跑友+饭友");
        note.findViewById(R.id.custom_dialog_positiveButton).performClick();
        waitFor(() -> "备注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("(跑友+饭友)", ((TextView) profile.findViewById(R.id.lookup_user_backup)).getText().toString());
        assertEquals("跑友+饭友", server.friends.get(me + ">" + other).getString("backup"));

        profile.findViewById(R.id.lookup_user_report).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        // Submitting with an empty reason is refused with a toast.
        report.findViewById(R.id.custom_dialog_positiveButton).performClick();
        assertEquals("请填写举报原因", ShadowToast.getTextOfLatestToast());
        ((EditText) report.findViewById(R.id.lookup_user_backup_dialog_value)).setText("骚扰&广告");
        report.findViewById(R.id.custom_dialog_positiveButton).performClick();
        waitFor(() -> "谢谢您，举报成功".equals(ShadowToast.getTextOfLatestToast()));
        // The reason contains "&". The server entry me + ">" + other + ":" + reason must keep it
        // unchanged for this check to pass.
        assertTrue(server.reports.contains(me + ">" + other + ":骚扰&广告"));

        // The dislike step comes first, before the user is added to the blacklist.
        profile.findViewById(R.id.lookup_user_menu_del_friend).performClick();
        waitFor(() -> "成功标注为不喜欢".equals(ShadowToast.getTextOfLatestToast()));
        profile.findViewById(R.id.lookup_user_menu_add_black).performClick();
        waitFor(() -> "成功拉入黑名单".equals(ShadowToast.getTextOfLatestToast()));
        // Once the user is blacklisted, the profile shows the remove-from-blacklist menu.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.lookup_user_menu_rl_remove_black).getVisibility());

        org.robolectric.android.controller.ActivityController<M_Mo_BlackList> blackScreen = start(M_Mo_BlackList.class, new Intent());
        M_Mo_BlackList black = blackScreen.get();
        ListView blackList = (ListView) black.findViewById(R.id.black_list_list);
        // With one blocked user the adapter reports 2 rows, and row 0 is that user.
        waitFor(() -> blackList.getAdapter().getCount() == 2);
        click(blackList, 0);
        assertEquals(other, shadowOf(black).getNextStartedActivity().getStringExtra("userPhone"));

        profile.findViewById(R.id.lookup_user_menu_remove_black).performClick();
        waitFor(() -> "已经移除黑名单".equals(ShadowToast.getTextOfLatestToast()));
        // Runs the blacklist screen through pause and resume after the removal, as if the user
        // came back to it. The empty toast must then appear, and the adapter drops to 1 row.
        blackScreen.pause().resume();
        waitFor(() -> "您还没屏蔽过别人哦！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, blackList.getAdapter().getCount());
        // The say button opens a chat addressed by CHAT_FORM_ID.
        profile.findViewById(R.id.lookup_user_menu_say).performClick();
        assertEquals(other, shadowOf(profile).getNextStartedActivity().getStringExtra("CHAT_FORM_ID"));
    }

    @Test
    public void friendsTabListsBothWaysAndSearches() throws Exception {
        String me = signUp(newPhone(), "secret1");
        String liked = otherUser(39.91, 116.4, "31", "女");
        String likesMe = otherUser(39.92, 116.4, "32", "女");
        // The signed-in user likes the first user here.
        new WebDaoImpl(sp).joinFriend(liked);
        sp.edit().putString("XMPP_USERNAME", likesMe).commit();
        new WebDaoImpl(sp).joinFriend(me);
        // Restores my user name and sets the keys Main reads at start. VISIT_LAST_TAB 2 makes its
        // current child M_MyFriend, which the cast on the next line depends on.
        sp.edit().putString("XMPP_USERNAME", me).putBoolean("RUNNING", true).putInt("VISIT_LAST_TAB", 2)
                .putString("USER_REALNAME", "小明").commit();
        Main main = start(Main.class, new Intent()).get();
        M_MyFriend friends = (M_MyFriend) main.getLocalActivityManager().getCurrentActivity();
        M_MF_MyLove love = (M_MF_MyLove) friends.getLocalActivityManager().getActivity("我喜欢的");
        ListView myLove = (ListView) love.findViewById(R.id.friend_list_list);
        // One liked user gives a count of 2 on this tab.
        waitFor(() -> myLove.getAdapter().getCount() == 2);
        // Asking for the next page shows a dialog and then the toast saying there are no more.
        love.findViewById(R.id.list_foot_next_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> "您喜欢的，就这些了".equals(ShadowToast.getTextOfLatestToast()));
        click(myLove, 0);
        assertEquals(liked, shadowOf(love).getNextStartedActivity().getStringExtra("userPhone"));
        // Switching to tab 1 creates the "喜欢我的" activity, so it can be looked up by that tag.
        friends.getTabHost().setCurrentTab(1);
        M_MF_LoveMe loveMe = (M_MF_LoveMe) friends.getLocalActivityManager().getActivity("喜欢我的");
        ListView loveMeList = (ListView) loveMe.findViewById(R.id.friend_list_list);
        waitFor(() -> loveMeList.getAdapter().getCount() == 2);
        // The first row of this tab must be the user who liked me.
        assertEquals(likesMe, ((java.util.Map<?, ?>) loveMeList.getAdapter().getItem(0)).get("userPhone"));

        friends.findViewById(R.id.user_friend_search).performClick();
        // The search button belongs to the tab host activity, so the Intent it started is read
        // from that activity.
        Intent search = shadowOf((android.app.Activity) friends).getNextStartedActivity();
        M_MF_SearchFriends form = start(M_MF_SearchFriends.class, search).get();
        ((EditText) form.findViewById(R.id.search_user_form_no)).setText(String.valueOf(server.users.get(liked).getInt("userId")));
        form.findViewById(R.id.search_user_form_submit).performClick();
        M_MF_SF_Users results = start(M_MF_SF_Users.class, shadowOf(form).getNextStartedActivity()).get();
        ListView found = (ListView) results.findViewById(R.id.search_user_list_list);
        // The adapter can still be null while the search runs, so it is checked before the count.
        waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        click(found, 0);
        assertEquals(liked, shadowOf(results).getNextStartedActivity().getStringExtra("userPhone"));
    }

    @Test
    public void albumShowsAPhotoLargeAndTopicsJoinedOpen() throws Exception {
        signUp(newPhone(), "secret1");
        String other = otherUser(39.91, 116.4, "30", "女");
        File photo = new File(server.uploadDir, "photo/com/" + other + "_1.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        server.users.get(other).put("findTag", photo.getName());
        Pu_LookupUser profile = profileOf(other);
        profile.findViewById(R.id.lookup_user_photos).performClick();
        Pu_LU_Photos album = start(Pu_LU_Photos.class, shadowOf(profile).getNextStartedActivity()).get();
        android.widget.GridView grid = (android.widget.GridView) album.findViewById(R.id.lookup_user_photos_gridview);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Pu_LU_P_ShowPhoto show = start(Pu_LU_P_ShowPhoto.class, shadowOf(album).getNextStartedActivity()).get();
        android.widget.ImageView large = (android.widget.ImageView) show.findViewById(R.id.lookup_user_photo_view);
        // The large view must show the bitmap from the server file, and a width of 64 shows it is
        // that image.
        waitFor(() -> large.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) large.getDrawable()).getBitmap().getWidth() == 64);
        large.performClick();
        // Tapping the large photo finishes the viewer.
        assertTrue(show.isFinishing());

        profile.findViewById(R.id.lookup_user_actives).performClick();
        Intent joined = shadowOf(profile).getNextStartedActivity();
        // The joined-topics entry opens Pu_Join_Topics for this user's phone.
        assertEquals(Pu_Join_Topics.class.getName(), joined.getComponent().getClassName());
        assertEquals(other, joined.getStringExtra("userPhone"));
    }
}
