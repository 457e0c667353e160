/*
 * The start: the host's part, in place of a phone. Under Robolectric, with the app's real manifest and
 * resources, it installs the keystore stand-in, fills the SMS inbox stand-in from the file named by
 * -Dinbox, grants the app its SMS permission and marks the first run's introduction seen, starts the
 * screen named by -Dactivity (a class of com.solnorel.balance; "widget" puts the home-screen widget on a
 * home screen instead), lets the app's background work finish, then prints the screen's visible texts
 * and writes a PNG of it to -Dshot. Not a test: surefire runs it only when named.
 */
package app.core;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        SmsInboxProvider.install(System.getProperty("inbox", "stubs/sample-inbox.txt"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_SMS);
        // As after the first run's introduction, which the dashboard otherwise starts instead of itself.
        RuntimeEnvironment.getApplication().getSharedPreferences("balance_preferences", 0).edit()
                .putBoolean("onboarding_seen", true).putBoolean("sms_permission_handled", true).commit();
        // -Dlanguage=fa (or en) starts the app as after choosing that language in Display.
        if (System.getProperty("language") != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("balance_language", 0).edit()
                    .putString("language", System.getProperty("language")).commit();
        }
        String name = System.getProperty("activity", "MainActivity");
        View root;
        if (name.equals("widget")) {
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
            @SuppressWarnings("unchecked")
            Class<? extends android.appwidget.AppWidgetProvider> provider = (Class<? extends android.appwidget.AppWidgetProvider>)
                    Class.forName("com.solnorel.balance.BalanceWidgetProvider");
            int id = widgets.createWidget(provider, com.solnorel.balance.R.layout.widget_balance_empty);
            settle();
            root = widgets.getViewFor(id);
        } else {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.solnorel.balance." + name);
            Activity activity = Robolectric.buildActivity(type).setup().get();
            settle();
            root = activity.getWindow().getDecorView();
        }
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + name + " shows:\n" + texts);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String shot = System.getProperty("shot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + shot);
    }

    /** Runs the main looper until the app's background threads have had time to post their results. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
