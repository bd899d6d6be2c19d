package braledex.kiosko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
    static final String PAGE = "http://127.0.0.1:8081/kiosko/";

    /**
     * These are the same application preferences the activity reads, so what a test writes here is
     * what the activity sees.
     */
    final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("KIOSKO", Context.MODE_PRIVATE);
    Main main;
    WebView content;
    ShadowWebView web;

    void start (String ip)
    {
        // commit writes synchronously, so the value is in place before setup runs the activity's
        // startup; putString with null clears the key, which gives the no-IP start.
        prefs.edit().putString("ip", ip).commit();
        main = Robolectric.buildActivity(Main.class).setup().get();
        content = main.findViewById(R.id.webview);
        web = shadowOf(content);
    }

    static AlertDialog dialog ()
    {
        // Returns null when no dialog has been shown in the current test, as
        // startsWithSavedIpLoadsThePage relies on.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static EditText field ()
    {
        return dialog().findViewById(R.id.ip);
    }

    static void click (int button)
    {
        dialog().getButton(button).performClick();
        // Runs whatever the button handler posted, such as dismissing the dialog or loading the
        // page, before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startsWithSavedIpLoadsThePage ()
    {
        start("127.0.0.1");
        assertEquals(PAGE, web.getLastLoadedUrl());
        assertFalse(main.getSupportActionBar().isShowing());
        assertTrue(content.getSettings().getJavaScriptEnabled());
        assertTrue(content.getSettings().getDomStorageEnabled());
        assertEquals(Main.HIDDEN, content.getSystemUiVisibility());
        assertSame(main, web.getJavascriptInterface("kiosko"));
        assertTrue(web.getJavascriptInterface("gw_exadigm") instanceof Exadigm);
        assertNull(dialog());
    }

    @Test
    public void startsWithoutIpOpensSetup ()
    {
        start(null);
        assertEquals("Kiosko 1.1", shadowOf(dialog()).getTitle().toString());
        assertEquals("", field().getText().toString());
        assertNull(web.getLastLoadedUrl());
    }

    @Test
    public void setupDialogSavesTrimmedIpOrNothingAndCancelHides ()
    {
        start(null);
        // With the field left empty, OK saves nothing and loads no page.
        click(BUTTON_POSITIVE);
        assertNull(prefs.getString("ip", null));
        assertNull(web.getLastLoadedUrl());

        main.findViewById(R.id.setup).performClick();
        // Clearing the flags first makes the next assert prove that Cancel applies HIDDEN again.
        content.setSystemUiVisibility(0);
        click(BUTTON_NEGATIVE);
        assertEquals(Main.HIDDEN, content.getSystemUiVisibility());

        main.findViewById(R.id.setup).performClick();
        // The spaces around the address must be gone from what is saved.
        field().setText(" 127.0.0.1  ");
        click(BUTTON_POSITIVE);
        assertEquals("127.0.0.1", prefs.getString("ip", null));
        assertEquals(PAGE, web.getLastLoadedUrl());

        main.findViewById(R.id.setup).performClick();
        // Reopening setup shows the saved address in the field.
        assertEquals("127.0.0.1", field().getText().toString());
    }

    @Test
    public void longPressShowsSetupButtonForThreeSeconds ()
    {
        start("127.0.0.1");
        View setup = main.findViewById(R.id.setup);
        assertTrue(web.getOnLongClickListener().onLongClick(content));
        // Checks the exact edge: the button is still visible at 2999 ms, and one more millisecond
        // reaches 3000 ms and hides it.
        ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, setup.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, setup.getVisibility());

        web.getOnLongClickListener().onLongClick(content);
        // Clicking the shown button hides it at once and opens setup.
        setup.performClick();
        assertEquals(View.GONE, setup.getVisibility());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void touchHidesSystemUi ()
    {
        start("127.0.0.1");
        content.setSystemUiVisibility(0);
        // Arguments are down time 0, event time 0, a press at x 1, y 1, with no meta state.
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(Main.HIDDEN, content.getSystemUiVisibility());
    }

    @Test
    public void shellReloadLoadsChangedIpOnUiThreadOrOpensSetup () throws Exception
    {
        start("127.0.0.1");
        // The IP changes after the first load, so a reload shows up as a new URL.
        prefs.edit().putString("ip", "localhost").commit();
        final Main kiosko = (Main) web.getJavascriptInterface("kiosko");
        // The call runs on its own thread, as a JavaScript bridge call does.
        Thread bridge = new Thread(kiosko::shell_reload);
        bridge.start();
        bridge.join();
        // The URL stays unchanged until the looper runs, which shows the load is posted to the UI
        // thread.
        assertEquals(PAGE, web.getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        assertEquals("http://localhost:8081/kiosko/", web.getLastLoadedUrl());

        // With no IP left, the reload opens setup instead of loading.
        prefs.edit().remove("ip").commit();
        kiosko.shell_reload();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog().isShowing());
    }
}
