package com.landario.miyou.im;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app at Init against a running stand-in, as a phone would: opens each screen the app
 * asks for and starts the services it asks for, then prints the screen it reached with its texts
 * and saves a screenshot. Properties: miyou.ip, miyou.port, miyou.xmppPort, miyou.phone and
 * miyou.password (an account signed up before the start), miyou.screenshot.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner extends AppTestBase {

    @Override
    public void pointAtStandIn() {
        // The stand-in runs on its own; only the host's setup is needed.
    }

    @Test
    public void run() throws Exception {
        hostSetup();
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("SHARE_PREFERENCES", 0);
        sp.edit().putString("CACHE_SERVER_IP", System.getProperty("miyou.ip", "127.0.0.1"))
                .putInt("CACHE_SERVER_PORT", Integer.getInteger("miyou.port", 8088))
                .putInt("XMPP_PORT", Integer.getInteger("miyou.xmppPort", 5222)).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String phone = System.getProperty("miyou.phone");
        if (phone != null) {
            signUp(phone, System.getProperty("miyou.password", "123456"));
        }
        Activity screen = Robolectric.buildActivity(Init.class, new Intent()).setup().get();
        for (int step = 0; step < 10; step++) {
            Intent next = waitForNext(screen);
            if (next == null) {
                break;
            }
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        waitForNext(screen);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String file = System.getProperty("miyou.screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    /** Starts the services the app asked for; the next screen it opens, or null after 8 s. */
    private Intent waitForNext(Activity screen) {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent service = shadowOf(screen).getNextStartedService();
            if (service != null) {
                Robolectric.buildService(MainService.class, service).create().startCommand(0, 0);
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
