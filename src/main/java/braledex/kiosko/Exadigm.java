/*
 * Bridges page JavaScript to a TCP endpoint given as host:port: send connects with a 2000 ms
 * timeout, writes one line, reads one reply line, closes the socket, then hands the reply to the
 * page function gw_exadigm_event, or the text null when nothing was read.
 */
package braledex.kiosko;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Exadigm
{
    WebView view;

    Exadigm (WebView view)
    {
        this.view = view ;
    }

    /**
     * Reset to null at the start of every send, so a failed exchange reports null rather than an
     * earlier reply.
     */
    String result;

    @JavascriptInterface
    public void send (String ip, final String msg)
    {
        Log.d("-",ip);
        Log.d("-",msg);

        result = null;
        // A value with no colon or a non-numeric port makes the connect line throw inside the try,
        // so it is only logged and result stays null.
        String[] parts = ip.split(":");

        Socket socket = new Socket();

        try
        {
            socket.connect(new InetSocketAddress(parts[0], Integer.parseInt(parts[1])), 2000);

            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

            out.println(msg);
            out.flush();

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            result = in.readLine();
        }
        catch (Exception err)
        {
            String m = err.getMessage();
            if (m == null)
                m = "exception?";
            Log.d("_",m);
        }
        finally
        {
            try { socket.close(); } catch (Exception ignore) { }
        }

        Log.d("-",result == null ? "null" : result);

        final String reply = result;
        // WebView calls must run on the view's own thread, so the callback into the page is posted
        // there rather than made directly.
        view.post(new Runnable()
        {
            @Override
            public void run ()
            {
                view.loadUrl("javascript:gw_exadigm_event('" + escape(reply) + "')");
            }
        });

    }

    // Makes the reply safe to place inside a single-quoted JavaScript string literal.
    private static String escape (String text)
    {
        if (text == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '%'
                    || c < 0x20 || c == '\u2028' || c == '\u2029')
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

}
