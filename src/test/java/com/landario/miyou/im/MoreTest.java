/*
 * Tests the More menu and the Contact us screen under Robolectric. The first test clicks each of
 * the first five rows and checks which activity each one starts. The second signs up a user and
 * submits an empty message, then a filled one. It checks the toast after each submit and then the
 * text the server stored.
 */
package com.landario.miyou.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** More (M_More) and Contact us (M_Mo_ContactUs). */
@RunWith(RobolectricTestRunner.class)
public class MoreTest extends AppTestBase {

    @Test
    public void moreOpensEachScreen() {
        M_More more = start(M_More.class, new Intent()).get();
        ListView list = (ListView) more.findViewById(R.id.more_list);
        // The order here must match the rows of the More list: clicking position i has to start
        // screens[i].
        Class<?>[] screens = { M_Mo_MySelf.class, M_Mo_Contacts.class, M_Mo_BlackList.class, M_Mo_ContactUs.class, M_Mo_AboutUs.class };
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Intent next = shadowOf(more).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void contactUsSendsAdviceAndAnEmptyOneFails() {
        // The returned phone is needed at the end, because the server records the advice as phone,
        // a colon, then the message text.
        String phone = signUp(newPhone(), "secret1");
        M_Mo_ContactUs contact = start(M_Mo_ContactUs.class, new Intent()).get();
        ((Button) contact.findViewById(R.id.contact_us_submit)).performClick();
        waitFor(() -> "对不起，发送失败".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) contact.findViewById(R.id.contact_us_content)).setText("希望增加群聊");
        ((Button) contact.findViewById(R.id.contact_us_submit)).performClick();
        waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        // The server entry is phone + ":" + text, for example "<phone>:希望增加群聊".
        assertTrue(server.advices.contains(phone + ":希望增加群聊"));
    }
}
