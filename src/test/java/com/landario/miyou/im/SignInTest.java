/*
 * Robolectric tests of signing in and signing up through the Submit screen, and of the S_Welcome
 * screen that follows a new account. The submit helper fills in the form and presses submit. Each
 * test then checks one or more of these: the toast, the next activity or service started, the
 * account data left in sp, or, for the existing account, the server's accessLog.
 */
package com.landario.miyou.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign in / sign up (Submit) and Welcome (S_Welcome). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {

    /**
     * Starts a fresh Submit screen from an empty Intent, types the phone and password and presses
     * submit. It returns the screen so a test can see what that screen started.
     */
    private Submit submit(String phone, String password) {
        Submit submit = start(Submit.class, new Intent()).get();
        ((EditText) submit.findViewById(R.id.submit_form_phone)).setText(phone);
        ((EditText) submit.findViewById(R.id.submit_form_password)).setText(password);
        ((Button) submit.findViewById(R.id.submit_form_submit)).performClick();
        return submit;
    }

    @Test
    public void badFormatToasts() {
        // Two bad inputs are expected to give the same format toast: a seven-digit phone with a
        // valid password, then a new phone with a five-character password.
        submit("1380000", "secret1");
        assertEquals("手机号或密码格式错误，密码不能少于6位", ShadowToast.getTextOfLatestToast());
        submit(newPhone(), "12345");
        assertEquals("手机号或密码格式错误，密码不能少于6位", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newAccountLoadsAndOpensWelcome() {
        // An unknown phone signs up. The test expects S_Welcome next and the account cached in sp:
        // the own user JSON holding the phone, the default name, a first recommendation page under
        // USER_RECOMENDS1 and an empty friend list "[]".
        String phone = newPhone();
        Submit submit = submit(phone, "secret1");
        assertEquals(S_Welcome.class.getName(), nextStarted(submit).getComponent().getClassName());
        assertTrue(sp.getString("USER_MY_SELF", "").contains(phone));
        assertEquals("昵称未设", sp.getString("USER_REALNAME", ""));
        assertTrue(sp.contains("USER_RECOMENDS1"));
        assertEquals("[]", sp.getString("USER_FRIEND_LIST", ""));
    }

    @Test
    public void existingAccountOpensMainAndStartsTheService() {
        // Clearing sp after signUp leaves the account on the server but none cached, so the submit
        // below signs in to an existing account instead of creating one.
        String phone = signUp(newPhone(), "secret1");
        sp.edit().clear().commit();
        pointAtStandInQuietly();
        Submit submit = submit(phone, "secret1");
        assertEquals(Main.class.getName(), nextStarted(submit).getComponent().getClassName());
        assertEquals("com.landario.MainService", shadowOf(submit).getNextStartedService().getAction());
        assertTrue(sp.getBoolean("RUNNING", false));
        assertEquals(phone, sp.getString("XMPP_USERNAME", ""));
        // The server's accessLog keeps only each mobile.do request URI, so this checks that the
        // password never travels in a query string.
        assertFalse(server.accessLog.toString().contains("password"));
    }

    @Test
    public void wrongPasswordToasts() {
        String phone = signUp(newPhone(), "secret1");
        // Same phone, another password. The toast is polled for with waitFor, and no activity may
        // have been started.
        Submit submit = submit(phone, "secret2");
        waitFor(() -> "对不起，密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(submit).getNextStartedActivity());
    }

    @Test
    public void failureToasts() {
        // CACHE_SERVER_PORT is set to 1 with a valid phone and password. The test then expects the
        // submit-failure toast rather than the format toast.
        sp.edit().putInt("CACHE_SERVER_PORT", 1).commit();
        submit(newPhone(), "secret1");
        waitFor(() -> "对不起，提交失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void welcomeShowsTheTextAndOpensMyProfileAsNewUser() {
        // getSysCon is called before S_Welcome starts; the content check below relies on it having
        // run.
        new com.landario.miyou.im.dao.impl.WebDaoImpl(sp).getSysCon();
        S_Welcome welcome = start(S_Welcome.class, new Intent()).get();
        assertTrue(((TextView) welcome.findViewById(R.id.welcome_content)).getText().toString().contains("欢迎来到觅友"));
        ((Button) welcome.findViewById(R.id.welcome_gonext)).performClick();
        // Go-next is expected to open M_Mo_MySelf with NEED_LOADING_MYSELF true and to set
        // NO_FINISH_USER in sp.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(M_Mo_MySelf.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getExtras().getBoolean("NEED_LOADING_MYSELF"));
        assertTrue(sp.getBoolean("NO_FINISH_USER", false));
    }

    /**
     * Wraps pointAtStandIn so that a checked exception fails the test as a RuntimeException with
     * the cause kept. This lets the test above call it without a throws clause.
     */
    private void pointAtStandInQuietly() {
        try {
            pointAtStandIn();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
