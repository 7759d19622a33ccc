/*
 * Tests My profile and the screens reached from it under Robolectric, using the server and
 * preferences kept by AppTestBase. It covers field edits and their checks, location upload, the
 * avatar from camera or gallery, the photo grid, SMS invitations and About us. The helpers mySelf,
 * edit and type go through the profile the same way each time: open it and wait for the phone
 * number, tap a field, start the edit screen from the Intent it sent, then type and submit. jpeg
 * writes real image files for the camera and gallery results. The nested Contacts provider
 * supplies the phone contacts that the invite screen lists.
 */
package com.landario.miyou.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.landario.miyou.im.util.Md5Encode;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** My profile, My photos, Invite contacts and About us. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTestBase {

    private M_Mo_MySelf mySelf() {
        // NEED_LOADING_MYSELF is set so the screen loads the profile. The wait ends when the phone
        // number text is filled in, so the fields are ready before anyone reads them.
        M_Mo_MySelf me = start(M_Mo_MySelf.class, new Intent().putExtra("NEED_LOADING_MYSELF", true)).get();
        waitFor(() -> ((TextView) me.findViewById(R.id.lookup_me_userphone)).getText().length() > 0);
        return me;
    }

    /** Taps a field of My profile and opens the edit screen it asks for. */
    private <T extends Activity> T edit(M_Mo_MySelf me, int field, Class<T> screen) {
        me.findViewById(field).performClick();
        // Checks which screen the field asked for before starting it. A wrong mapping fails here,
        // not later on a bad cast.
        Intent next = shadowOf(me).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return start(screen, next).get();
    }

    private static void type(Activity edit, String value) {
        ((EditText) edit.findViewById(R.id.lookup_me_edit_dialog_text)).setText(value);
        edit.findViewById(R.id.lookup_me_edit_dialog_submit).performClick();
    }

    private static void jpeg(String path, int width, int height) throws Exception {
        // Creates the parent folders first, so the write also works for a new path such as
        // /sdcard/miyou/photos/.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void myProfileShowsEditsAndChecksItsFields() throws Exception {
        String phone = signUp(newPhone(), "secret1");
        M_Mo_MySelf me = mySelf();
        assertEquals(phone, ((TextView) me.findViewById(R.id.lookup_me_userphone)).getText().toString());
        assertEquals("昵称未设", ((TextView) me.findViewById(R.id.lookup_me_username)).getText().toString());
        assertEquals("点击修改", ((TextView) me.findViewById(R.id.lookup_me_password)).getText().toString());
        assertEquals(String.valueOf(server.users.get(phone).getInt("userId")),
                ((TextView) me.findViewById(R.id.lookup_me_sys_no)).getText().toString());

        M_Mo_MS_Dialog name = edit(me, R.id.lookup_me_username, M_Mo_MS_Dialog.class);
        // One character is below the 2-8 range, so a toast is shown and the name is not sent.
        type(name, "明");
        assertEquals("限2-8个字", ShadowToast.getTextOfLatestToast());
        type(name, "小明");
        // A valid name sends the edit and returns to My profile, and the server's userName becomes
        // "小明".
        assertEquals(M_Mo_MySelf.class.getName(), nextStarted(name).getComponent().getClassName());
        assertEquals("小明", server.users.get(phone).getString("userName"));

        // Each edit starts from a freshly loaded My profile, because the previous edit screen has
        // gone back to it.
        M_Mo_MS_Dialog age = edit(mySelf(), R.id.lookup_me_age, M_Mo_MS_Dialog.class);
        // Three cases are checked in turn: "九" is not a number, 9 is a number but refused as an
        // age, and 28 is stored in the server's workYears field.
        type(age, "九");
        assertEquals("请输入数字", ShadowToast.getTextOfLatestToast());
        type(age, "9");
        assertEquals("请正确输入您的年龄", ShadowToast.getTextOfLatestToast());
        type(age, "28");
        nextStarted(age);
        assertEquals("28", server.users.get(phone).getString("workYears"));

        M_Mo_MS_Dialog password = edit(mySelf(), R.id.lookup_me_password, M_Mo_MS_Dialog.class);
        // Five characters is one short of six. "newpass" has seven and is accepted.
        type(password, "12345");
        assertEquals("长度不足6位", ShadowToast.getTextOfLatestToast());
        type(password, "newpass");
        nextStarted(password);
        // The server and the XMPP_PASSWORD preference both have to hold the MD5 of the new
        // password, so the next XMPP sign-in uses the changed value.
        assertEquals(new Md5Encode().getMD5ofStr("newpass"), server.users.get(phone).getString("password"));
        assertEquals(new Md5Encode().getMD5ofStr("newpass"), sp.getString("XMPP_PASSWORD", ""));

        M_Mo_MS_Spinner sex = edit(mySelf(), R.id.lookup_me_sex, M_Mo_MS_Spinner.class);
        ListView options = (ListView) sex.findViewById(R.id.lookup_me_edit_spinner_list);
        // Row 1 of the sex list is the second option. After the selection the server holds "女".
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        nextStarted(sex);
        assertEquals("女", server.users.get(phone).getString("userSex"));

        // Fetches the system config first, so the points screen has text to show. Its text must
        // mention invitations.
        new com.landario.miyou.im.dao.impl.WebDaoImpl(sp).getSysCon();
        M_Mo_PointUse points = start(M_Mo_PointUse.class, new Intent()).get();
        assertTrue(((TextView) points.findViewById(R.id.point_use_content)).getText().toString().contains("邀请"));
    }

    @Test
    public void updateLocationAndLocationSettings() throws Exception {
        String phone = signUp(newPhone(), "secret1");
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // Gives the shadow LocationManager an enabled GPS provider with a last known fix of 30.5,
        // 114.3. The update button uploads that fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(114.3);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        M_Mo_MySelf me = mySelf();
        me.findViewById(R.id.lookup_me_update_geo).performClick();
        waitFor(() -> "成功上传您的位置".equals(ShadowToast.getTextOfLatestToast()));
        // Only the latitude is checked, with a tolerance of 0.0001.
        assertEquals(30.5, server.users.get(phone).getDouble("lat"), 0.0001);
        me.findViewById(R.id.lookup_me_set_gps).performClick();
        // The set-GPS button opens the system location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(me).getNextStartedActivity().getAction());
    }

    @Test
    public void avatarFromCameraOrGalleryIsRotatedAndUploaded() throws Exception {
        String phone = signUp(newPhone(), "secret1");
        M_Mo_MS_UploadIcon icon = edit(mySelf(), R.id.lookup_me_top_icon, M_Mo_MS_UploadIcon.class);
        // Submitting before any picture is chosen only shows a toast.
        icon.findViewById(R.id.show_photo_submit).performClick();
        assertEquals("请先选定图片", ShadowToast.getTextOfLatestToast());
        icon.findViewById(R.id.show_photo_camera).performClick();
        Intent camera = shadowOf(icon).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result comes back with no data Intent, so the image has to already be at
        // /sdcard/miyou/icon/camera.jpg before receiveResult is called.
        jpeg("/sdcard/miyou/icon/camera.jpg", 400, 200);
        shadowOf(icon).receiveResult(camera, Activity.RESULT_OK, null);
        icon.findViewById(R.id.show_photo_rotate).performClick();
        // The screen holds the bitmap in a private field named bitmap, which is read here by
        // reflection. Rotating 400 x 200 gives 200 x 400.
        Bitmap rotated = ReflectionHelpers.getField(icon, "bitmap");
        assertEquals(200, rotated.getWidth());
        assertEquals(400, rotated.getHeight());

        icon.findViewById(R.id.show_photo_sdcard).performClick();
        Intent gallery = shadowOf(icon).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        jpeg("/sdcard/miyou/gallery.jpg", 600, 900);
        // A gallery result passes the picked image as a file Uri in the Intent data.
        shadowOf(icon).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/sdcard/miyou/gallery.jpg"))));
        icon.findViewById(R.id.show_photo_rotate).performClick();
        Bitmap scaled = ReflectionHelpers.getField(icon, "bitmap");
        // Starting from 600 x 900, rotation gives 900 x 600, and the result is half that size, 450
        // x 300.
        assertEquals(450, scaled.getWidth());
        assertEquals(300, scaled.getHeight());
        icon.findViewById(R.id.show_photo_submit).performClick();
        assertEquals(M_Mo_MySelf.class.getName(), nextStarted(icon).getComponent().getClassName());
        assertEquals("恭喜，设置成功", ShadowToast.getTextOfLatestToast());
        // After upload the server stores the icon path upload/icon/<phone>.jpg, and the file
        // exists under its upload folder.
        assertEquals("upload/icon/" + phone + ".jpg", server.users.get(phone).getString("userIcon"));
        assertTrue(new File(server.uploadDir, "icon/" + phone + ".jpg").isFile());
    }

    @Test
    public void myPhotosAddAndDelete() throws Exception {
        String phone = signUp(newPhone(), "secret1");
        M_Mo_MySelf me = mySelf();
        me.findViewById(R.id.lookup_me_photos).performClick();
        M_Mo_MS_PhotosGrid grid = start(M_Mo_MS_PhotosGrid.class, shadowOf(me).getNextStartedActivity()).get();
        // A new user has no photos, so the grid shows the prompt toast at once.
        assertEquals("没有照片哦，点击右上角按钮上传您的照片吧？", ShadowToast.getTextOfLatestToast());
        grid.findViewById(R.id.lookup_me_photos_upload).performClick();
        M_Mo_MS_UploadPhoto upload = start(M_Mo_MS_UploadPhoto.class, shadowOf(grid).getNextStartedActivity()).get();
        upload.findViewById(R.id.show_photo_camera).performClick();
        Intent camera = shadowOf(upload).getNextStartedActivity();
        // The file is written to the path the photo upload screen reads after the camera returns.
        jpeg("/sdcard/miyou/photos/camera.jpg", 320, 240);
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, null);
        upload.findViewById(R.id.show_photo_submit).performClick();
        assertEquals(M_Mo_MS_PhotosGrid.class.getName(), nextStarted(upload).getComponent().getClassName());
        String photo = sp.getString("MY_PHOTOS", "");
        // The new photo's name starts with the phone number and an underscore and ends in .jpg.
        // The same name is kept in the MY_PHOTOS preference and in the server's findTag.
        assertTrue(photo.startsWith(phone + "_") && photo.endsWith(".jpg"));
        assertEquals(photo, server.users.get(phone).getString("findTag"));

        // The grid is started again so it loads the photo list that now holds one photo.
        grid = start(M_Mo_MS_PhotosGrid.class, new Intent()).get();
        GridView photos = (GridView) grid.findViewById(R.id.lookup_me_photos_gridview);
        assertEquals(1, photos.getAdapter().getCount());
        photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
        // Clicking a photo opens a confirm dialog, and its positive button deletes the photo. The
        // server's findTag then becomes the empty string.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positiveButton).performClick();
        waitFor(() -> photos.getAdapter().getCount() == 0);
        assertEquals("", server.users.get(phone).getString("findTag"));

        // b.jpg's confirm dialog stays open while a.jpg's delete rebuilds the grid.
        server.users.get(phone).put("findTag", "a.jpg,b.jpg");
        sp.edit().putString("MY_PHOTOS", "a.jpg,b.jpg").commit();
        grid = start(M_Mo_MS_PhotosGrid.class, new Intent()).get();
        GridView two = (GridView) grid.findViewById(R.id.lookup_me_photos_gridview);
        two.performItemClick(two.getAdapter().getView(1, null, two), 1, 1);
        android.app.Dialog second = ShadowDialog.getLatestDialog();
        two.performItemClick(two.getAdapter().getView(0, null, two), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positiveButton).performClick();
        waitFor(() -> two.getAdapter().getCount() == 1);
        // The older dialog must still delete b.jpg after a.jpg is gone. Only when both are deleted
        // does findTag end up empty.
        second.findViewById(R.id.custom_dialog_positiveButton).performClick();
        waitFor(() -> two.getAdapter().getCount() == 0);
        assertEquals("", server.users.get(phone).getString("findTag"));
    }

    /** The phone's contacts: two people, one of them with two numbers. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
                c.addRow(new Object[] { 1, "张三", 1 });
                c.addRow(new Object[] { 2, "李四", 1 });
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] { "data1" });
            // Contact 1 has two numbers, so the invite list shows three rows.
            if (selection.endsWith("= 1")) {
                c.addRow(new Object[] { "13700000001" });
                c.addRow(new Object[] { "13700000009" });
            } else {
                c.addRow(new Object[] { "13700000002" });
            }
            return c;
        }

        /**
         * The other provider methods are not used by the invite screen and do nothing.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void inviteContactsBySmsAndCountOnTheServer() {
        String phone = signUp(newPhone(), "secret1");
        new com.landario.miyou.im.dao.impl.WebDaoImpl(sp).getSysCon();
        // Registers the fake provider under the contacts authority, so the screen's queries reach
        // it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        M_Mo_Contacts contacts = start(M_Mo_Contacts.class, new Intent()).get();
        ListView list = (ListView) contacts.findViewById(R.id.contact_list_list);
        waitFor(() -> list.getAdapter().getCount() == 3);
        contacts.findViewById(R.id.contact_list_submit).performClick();
        waitFor(() -> "请先选择邀请人".equals(ShadowToast.getTextOfLatestToast()));
        View row = list.getAdapter().getView(2, null, list);
        // Clicking row 2 twice selects it and then clears it. That is why exactly one invitation,
        // for row 0, is counted below.
        list.performItemClick(row, 2, 2);
        list.performItemClick(row, 2, 2);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        contacts.findViewById(R.id.contact_list_submit).performClick();
        waitFor(() -> "成功发送邀请".equals(ShadowToast.getTextOfLatestToast()));
        // The invitation goes out through SmsManager, and the shadow keeps the text of the last
        // message sent.
        assertEquals("我在用觅友交朋友，你也来吧！", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // The server records each invitation as phone + ">" + invited number. The count of 1
        // confirms the double click left row 2 out.
        assertTrue(server.invites.contains(phone + ">" + ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("userPhone")));
        assertEquals(1, server.invites.stream().filter(i -> i.startsWith(phone + ">")).count());
    }

    @Test
    public void aboutUsShowsTheTextAndChecksTheVersion() {
        signUp(newPhone(), "secret1");
        // Loads the system config first, which fills the About us text.
        new com.landario.miyou.im.dao.impl.WebDaoImpl(sp).getSysCon();
        M_Mo_AboutUs about = start(M_Mo_AboutUs.class, new Intent()).get();
        assertTrue(((TextView) about.findViewById(R.id.about_us_content)).getText().toString().contains("Ver 2.0"));
        about.findViewById(R.id.about_us_checkversion).performClick();
        // The version check finishes later, so the test waits until any dialog has appeared before
        // reading it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("当前程序为最新版本 Version 2.0", ((TextView) dialog.findViewById(R.id.custom_dialog_message)).getText().toString());
        // When the app is already up to date, the dialog only gives the message: its positive
        // button is hidden.
        assertFalse(dialog.findViewById(R.id.custom_dialog_positiveButton).getVisibility() == View.VISIBLE);
    }
}
