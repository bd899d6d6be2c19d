/*
 * Runs a full-screen kiosk that shows one web page in a WebView. load picks the page from a
 * fixed_url string resource if present, else builds it from the host saved under "ip" in the
 * KIOSKO preferences. If neither exists, it opens the setup dialog instead. A long press reveals a
 * setup button for three seconds, and that dialog saves a new host and reloads. Page scripts reach
 * the Exadigm bridge as gw_exadigm and this activity as kiosko.
 */
package braledex.kiosko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

public class Main extends AppCompatActivity
{

    final Context context = this;

    /**
     * onTouch compares against this exact combination, so if the system clears any one flag, the
     * next touch reapplies all of them.
     */
    static final int HIDDEN =
                 View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            |        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            |        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            |        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            |        View.SYSTEM_UI_FLAG_FULLSCREEN
            |        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            |        View.SYSTEM_UI_FLAG_LOW_PROFILE ;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        final View setup = findViewById(R.id.setup);
        setup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                setup.setVisibility(View.GONE);
                setup();
            }
        });

        final WebView content = findViewById(R.id.webview);

        // Returning true consumes the long press; the button is hidden again after 3000 ms unless
        // it is tapped first.
        content.setOnLongClickListener(
                new View.OnLongClickListener()
                {
                    public boolean onLongClick (View view)
                    {
                        setup.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(
                                new Runnable()
                                {
                                    @Override
                                    public void run ()
                                    {
                                        setup.setVisibility(View.GONE);
                                    }
                                },
                                3000);
                        return true;
                    }
                });

        // Returning false lets the WebView still receive every touch; this listener only restores
        // full screen.
        content.setOnTouchListener(
                new View.OnTouchListener ()
                {
                    @Override
                    public boolean onTouch (View v, MotionEvent e)
                    {
                        if (content.getSystemUiVisibility() != HIDDEN)
                            content.setSystemUiVisibility(HIDDEN);
                        return false;
                    }
                });

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
            supportActionBar.hide();

        setup.setVisibility(View.GONE);

        content.setSystemUiVisibility(HIDDEN);

        WebSettings settings = content.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled (true);

        // Page scripts call these as gw_exadigm.send(host, text) and kiosko.shell_reload().
        content.addJavascriptInterface (new Exadigm(content), "gw_exadigm");
        content.addJavascriptInterface (this, "kiosko");

        load();
    }

    private void load()
    {
        WebView content = findViewById(R.id.webview);

        String url = getString ("fixed_url");

        if ((url == null) || (url.length() == 0))
            url = url(getSharedPreferences("KIOSKO", Context.MODE_PRIVATE).getString("ip",null));

        if ((url != null) && (url.length() > 0))
        {
            content.clearCache(true);
            content.loadUrl(url);
        }
        else
            setup();
    }

    /**
     * Looks the resource up by name at run time, so a build that lacks it yields null instead of
     * failing to compile; id 0 means not found.
     */
    private String getString (String name)
    {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return (id == 0) ? null : getString(id);
    }

    private String url (String ip)
    {
        return (ip == null || ip.length() == 0) ? null : "http://" + ip + ":8081/" + getString("app_url");
    }

    private void setup()
    {
        final WebView content = findViewById(R.id.webview);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.setup, null);
        builder.setView(layout);

        builder.setTitle(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);

        final EditText edit = layout.findViewById(R.id.ip);

        final String fixed = getString("fixed_url");

        // With a fixed URL the host field is hidden but keeps its space, and RELOAD just reloads
        // that URL.
        if ((fixed != null) && (fixed.length() > 0))
        {
            edit.setVisibility(View.INVISIBLE);
        }
        else
        {
            edit.setVisibility(View.VISIBLE);
            String ip = getSharedPreferences("KIOSKO", Context.MODE_PRIVATE).getString("ip", null);
            if (ip == null) ip = "";
            edit.setText(ip);
        }

        builder.setPositiveButton("RELOAD", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int id)
            {
                content.setSystemUiVisibility(HIDDEN);
                String url;

                if ((fixed != null) && (fixed.length() > 0))
                {
                    url = fixed;
                }
                else
                {
                    String ip = edit.getText().toString().trim();

                    // Blank input saves nothing and loads nothing; the dialog still closes.
                    if (ip.length() == 0)
                        return;

                    SharedPreferences.Editor prefs = getSharedPreferences("KIOSKO", Context.MODE_PRIVATE).edit();
                    prefs.putString("ip", ip);
                    prefs.apply();

                    url = url(ip);
                }

                // Blanking the view before clearing the cache makes RELOAD fetch the page afresh
                // even when the URL is unchanged.
                content.loadUrl("about:blank");
                content.clearCache(true);
                content.loadUrl(url);
            }
        });

        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int id)
            {
                content.setSystemUiVisibility(HIDDEN);
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Called from page JavaScript, so load is posted to the WebView's thread before it touches
     * views.
     */
    @JavascriptInterface
    public void shell_reload ()
    {
        final WebView content = findViewById(R.id.webview);

        content.post(new Runnable()
        {
            @Override
            public void run ()
            {
                load();
            }
        });
    }
}
