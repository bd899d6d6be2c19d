/*
 * Boots whichever activity the package's launcher intent names, optionally after saving an IP
 * first, then prints whether it came up showing the setup dialog or loading a URL.
 */
package braledex.kiosko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts Main under Robolectric, its host here, as Android does from the launcher:
 * mvn -q test -Dtest=Start [-Dip=SERVER_IP]
 * where -Dip stands for the server IP that the setup dialog saved before.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    @SuppressWarnings("unchecked")
    public void start () throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // Without -Dip nothing is written.
        String ip = System.getProperty("ip");
        if (ip != null)
            context.getSharedPreferences("KIOSKO", Context.MODE_PRIVATE).edit().putString("ip", ip).commit();

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launcher entry rather than a fixed name, so this follows
        // whatever activity the manifest declares; the cast cannot be checked, hence the
        // suppression.
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // Passing the launch intent gives the activity the same intent a launcher would, and setup
        // takes it through startup.
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        WebView content = activity.findViewById(R.id.webview);
        // This is null when nothing opened setup, so the message falls back to the loaded URL.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(main.getSimpleName() + " started: "
                + (dialog != null && dialog.isShowing() ? "setup dialog \"" + shadowOf(dialog).getTitle() + "\""
                                                        : "loads " + shadowOf(content).getLastLoadedUrl()));
    }
}
