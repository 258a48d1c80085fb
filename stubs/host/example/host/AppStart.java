/*
 * The start: plays the phone's part and no more. It starts the app server stand-in with its sample
 * data (stubs/server-sample.json), launches the manifest's launcher activity under Robolectric and
 * prints what the home screen shows. The band stand-in reads the band file that the system property
 * "ycbt.bands" names when the app starts. README gives the command.
 */
package example.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import example.service.AppServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        try (AppServer server = AppServer.start(Paths.get("stubs/server-sample.json"))) {
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
            System.out.println("== " + home.getTitle());
            print(home.findViewById(android.R.id.content));
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
