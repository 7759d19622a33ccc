package com.landario.miyou.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void newInstallGoesToSubmit() {
        Init init = start(Init.class, new Intent()).get();
        assertEquals(Submit.class.getName(), nextStarted(init).getComponent().getClassName());
        assertTrue(sp.getString("SYSTEM_CONFIG", "").contains("welcome"));
    }

    @Test
    public void storedAccountGoesToMainWithServiceAndFriends() {
        signUp(newPhone(), "secret1");
        Init init = start(Init.class, new Intent()).get();
        assertEquals(Main.class.getName(), nextStarted(init).getComponent().getClassName());
        assertEquals("com.landario.MainService", shadowOf(init).getNextStartedService().getAction());
        assertTrue(sp.getBoolean("RUNNING", false));
        assertEquals("[]", sp.getString("USER_FRIEND_LIST", ""));
    }

    @Test
    public void newerVersionAsksAndLaterGoesOn() {
        server.versionNo = "2.1";
        try {
            Init init = start(Init.class, new Intent()).get();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("立即更新", ((Button) dialog.findViewById(R.id.custom_dialog_positiveButton)).getText().toString());
            ((Button) dialog.findViewById(R.id.custom_dialog_negativeButton)).performClick();
            assertEquals(Submit.class.getName(), nextStarted(init).getComponent().getClassName());
        } finally {
            server.versionNo = "2.0";
        }
    }

    @Test
    public void updateNowOpensTheUpdateUrl() {
        server.versionNo = "2.1";
        try {
            Init init = start(Init.class, new Intent()).get();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positiveButton)).performClick();
            Intent view = shadowOf(init).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getData().toString().endsWith("/miyou/upload/miyou.apk"));
        } finally {
            server.versionNo = "2.0";
        }
    }

    @Test
    public void noAnswerToastsAndCloses() {
        sp.edit().putInt("CACHE_SERVER_PORT", 1).commit();
        Init init = start(Init.class, new Intent()).get();
        waitFor(init::isFinishing);
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
    }
}
