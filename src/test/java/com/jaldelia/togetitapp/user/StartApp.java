/*
 * The server's URL goes into VariablesSession.server before the activity is built, so the startup
 * requests reach it. The activity class comes from the package manager's launcher match, so it
 * follows the manifest rather than a hard-coded name. setup() carries it to resumed, and the
 * looper idle applies the answers before anything is read. What prints depends on
 * relativeLayout_servicio: if it is visible, the panel lines print; otherwise the spinner's
 * service types and the request button label print.
 */
package com.jaldelia.togetitapp.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaldelia.togetitapp.user.support.VariablesSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ServerStandIn;

/**
 * The start (README): runs the server stand-in, points the app at it, launches the manifest's
 * launcher activity, lets its background requests finish and prints what the main screen shows.
 * Not a test: the default test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ServerStandIn server = ServerStandIn.start();
        VariablesSession.server = server.url();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.jaldelia.togetitapp.user");
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        Activity main = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + name + " against " + server.url());
        System.out.println("Map page: " + shadowOf(VariablesSession.webView).getLastLoadedUrl());
        if (main.findViewById(R.id.relativeLayout_servicio).getVisibility() == View.VISIBLE) {
            int[] panel = {R.id.textView_servicio, R.id.textView_tecnico, R.id.textView_fecha, R.id.textView_origen,
                    R.id.textView_destino, R.id.textView_telefono, R.id.textView_estado};
            for (int id : panel) {
                System.out.println(((TextView) main.findViewById(id)).getText());
            }
        } else {
            Spinner spinner = main.findViewById(R.id.spinner_servicios);
            System.out.println("Service types:");
            // getView with a null convertView builds a fresh row for each entry, which is read as
            // a TextView.
            for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
                System.out.println("  " + ((TextView) spinner.getAdapter().getView(i, null, spinner)).getText());
            }
            System.out.println("[" + ((TextView) main.findViewById(R.id.button_SolicitarServicio)).getText() + "]");
        }
        // The server is stopped only after everything above has printed.
        server.stop();
    }
}
