package braledex.kiosko;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExadigmTest
{
    // Stands in for the payment terminal on loopback: answers one line with a reply made from it.
    static String terminal () throws Exception
    {
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try (ServerSocket s = server; Socket c = s.accept())
            {
                String line = new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
                new PrintWriter(c.getOutputStream(), true).println("ok '" + line + "'");
            }
            catch (Exception ignore) { }
        }).start();
        return "127.0.0.1:" + server.getLocalPort();
    }

    // Sends as the page does, from the bridge's own thread; the UI thread hands the reply on.
    static String send (WebView content, String ip, String msg) throws Exception
    {
        Exadigm bridge = (Exadigm) shadowOf(content).getJavascriptInterface("gw_exadigm");
        Thread t = new Thread(() -> bridge.send(ip, msg));
        t.start();
        t.join();
        ShadowLooper.idleMainLooper();
        return shadowOf(content).getLastLoadedUrl();
    }

    @Test
    public void sendsLineAndHandsEscapedReplyOrNullToPage () throws Exception
    {
        WebView content = Robolectric.buildActivity(Main.class).setup().get().findViewById(R.id.webview);
        assertEquals("javascript:gw_exadigm_event('ok \\u0027PAY \\u003c1\\u003e\\u0027')", send(content, terminal(), "PAY <1>"));

        String closed = terminal();
        send(content, closed, "");
        assertEquals("javascript:gw_exadigm_event('null')", send(content, closed, "PAY 1"));
    }
}
