/*
 * Base of the Robolectric tests. Before each test it starts a new test server, points
 * VariablesSession.server at it and resets the shared statics; after the test it stops the server.
 * Helpers build state (an account, a service in a given estado), launch activities, drain the main
 * looper and read what the app started or shows.
 */
package com.jaldelia.togetitapp.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jaldelia.togetitapp.user.support.Httpsender;
import com.jaldelia.togetitapp.user.support.StoreageConfigFile;
import com.jaldelia.togetitapp.user.support.VariablesSession;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.ServerStandIn;

/**
 * Runs each test against a fresh server stand-in, with AsyncTasks run in order on the calling
 * thread and the app's shared statics as a new process has them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The one account every test creates and looks up on the server.
     */
    protected static final String EMAIL = "ana@correo.co";
    protected ServerStandIn server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // AsyncTask work then finishes inside the call that started it, so a following idle() sees
        // its results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = ServerStandIn.start();
        VariablesSession.server = server.url();
        // VariablesSession fields are static and survive from one test to the next, so every field
        // a test may change is set back here.
        VariablesSession.context = null;
        VariablesSession.webView = null;
        VariablesSession.location = null;
        VariablesSession.login = 0;
        VariablesSession.idTipoServicio = 0;
        VariablesSession.servicio = null;
        VariablesSession.notificationJson = null;
        VariablesSession.sendPosition = false;
        VariablesSession.direction = null;
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** An account logged in as Login leaves it: token in "key", "on" = "1". */
    protected void loggedIn(String nombre) throws Exception {
        Httpsender sender = new Httpsender();
        sender.register(nombre, "Diaz", "3001234567", EMAIL, "clave1");
        // The token is the login response's "sessionToken", the value that token calls of
        // Httpsender later read from "key".
        String token = new JSONObject(sender.login(EMAIL, "clave1", app)).getString("sessionToken");
        StoreageConfigFile.writefile(token, app, "key");
        StoreageConfigFile.writefile("1", app, "on");
        VariablesSession.login = 1;
    }

    /** A logged-in user whose "Lavado" service the operator has moved to this estado. */
    protected void withService(int estado) throws Exception {
        loggedIn("Ana");
        // Httpsender reads the stored token through VariablesSession.context, so crearServicio
        // needs an activity there.
        VariablesSession.context = Robolectric.buildActivity(Login.class).create().get();
        new Httpsender().crearServicio("Cra 7", "Calle 100", "ABC123", "", 1, 1797400000000L);
        // The path is relative to the working directory, so tests must run from the module root.
        byte[] foto = Files.readAllBytes(Paths.get("src/main/res/drawable/user.png"));
        // The technician's coordinates, 4.61 and -74.07, are what the map's moveConductor call
        // shows in LocationServiceTest.
        server.asignarTecnico(EMAIL, "Pedro", "3109876543", 4.61, -74.07, foto);
        server.cambiarEstado(EMAIL, estado);
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume; pending main-looper work
        // then runs.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected TogetitappUsuario launchMain() {
        return launch(TogetitappUsuario.class, null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, or null; clears nothing else. */
    protected Intent nextStarted() {
        // Each started intent is handed out once, so started() and this helper consume what they
        // return.
        return shadowOf(app).getNextStartedActivity();
    }

    protected String started() {
        Intent intent = nextStarted();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    protected void clearStarted() {
        // Drains every recorded start so the next check sees only later ones.
        while (nextStarted() != null) {
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * True for the panel state that NotificacionTerminado and logout leave: request controls
     * shown, service panel hidden.
     */
    protected static boolean requestControlsShown(Activity main) {
        return visibility(main, R.id.button_SolicitarServicio) == View.VISIBLE
                && visibility(main, R.id.spinner_servicios) == View.VISIBLE
                && visibility(main, R.id.relativeLayout_servicio) == View.INVISIBLE;
    }
}
