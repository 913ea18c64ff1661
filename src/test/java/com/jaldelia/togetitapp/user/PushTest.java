/*
 * Drives the push path under Robolectric: push() sends the broadcast the push transport would
 * send, checks that it becomes a started GcmMessageHandler service and runs that service's intent
 * on the test thread. What the handler then does depends on whether inFront() made the main screen
 * the top task. In the background it posts a notification and parks the payload in
 * VariablesSession.notificationJson; in front it opens a screen at once. The payload's "sms" code
 * picks that screen through TogetitappUsuario.printNotifications, which clears notificationJson
 * once it has routed. The last test checks that each Notificacion screen updates the main panel
 * and session.
 */
package com.jaldelia.togetitapp.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;

import com.jaldelia.togetitapp.user.push.GcmMessageHandler;
import com.jaldelia.togetitapp.user.push.PushHandlerActivity;
import com.jaldelia.togetitapp.user.support.Httpsender;
import com.jaldelia.togetitapp.user.support.VariablesSession;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PushTest extends AppTest {
    /**
     * Code 4 routes to NotificacionFallido, as the routes table below shows; it is a constant
     * because the foreground test checks that the screen receives this exact string as its "json"
     * extra.
     */
    private static final String FALLIDO = "{\"sms\":4,\"tipo\":\"Lavado\"}";

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Google's push transport delivers a message: the receiver hands it to GcmMessageHandler. */
    private void push(String json, String message) {
        // getNextStartedService removes what it returns, so this empty loop drains services left
        // by earlier steps, and the check below sees only the one this broadcast starts.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        // The msgcnt "2" is what later shows up as the notification's number.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("json", json)
                .putExtra("message", message).putExtra("msgcnt", "2"));
        idle();
        Intent handed = shadowOf(app).getNextStartedService();
        assertEquals(GcmMessageHandler.class.getName(), handed.getComponent().getClassName());
        // handleIntent runs the service's onHandleIntent synchronously, so the handler's work is
        // done when push returns, apart from posted tasks that the following idle runs.
        Robolectric.buildIntentService(GcmMessageHandler.class, handed).create().handleIntent();
        idle();
    }

    /** The app's screen is the top task, and the platform can play the app's raw sound. */
    private void inFront() throws Exception {
        // Running tasks then report only this one, with TogetitappUsuario on top; the background
        // test never sets tasks, which is what tells the two cases apart.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, TogetitappUsuario.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/2131034112");
        // Reading one byte makes the setup fail early if the raw resource behind this uri is not
        // packaged.
        assertTrue(app.getContentResolver().openInputStream(sound).read() >= 0);
        // ShadowMediaPlayer needs info registered for a data source before it can play it; this
        // gives the sound a 300 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @Test
    public void backgroundPushNotifiesAndItsTapOpensTheScreen() throws Exception {
        launchMain();
        clearStarted();
        // Without inFront() the app counts as in the background: no screen starts, the payload is
        // kept for later and a notification carries the message.
        push("{\"sms\":3,\"tipo\":\"Lavado\"}", "Su servicio inicio");
        assertNull(started());
        assertEquals(3, VariablesSession.notificationJson.getInt("sms"));
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Su servicio inicio", shadowOf(notification).getContentText());
        assertEquals(2, notification.number);

        // The tap's saved intent opens PushHandlerActivity, which finishes at once, clears the
        // notifications and starts the main screen. Launching that screen with the kept payload
        // routes code 3 and consumes the payload.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        PushHandlerActivity handler = launch(PushHandlerActivity.class, tap);
        assertTrue(handler.isFinishing());
        assertEquals(0, shadowOf(notifications()).size());
        Intent main = nextStarted();
        assertEquals(TogetitappUsuario.class.getName(), main.getComponent().getClassName());
        launch(TogetitappUsuario.class, main);
        assertEquals(NotificacionServicioIniciado.class.getName(), started());
        assertNull(VariablesSession.notificationJson);
    }

    @Test
    public void foregroundPushOpensTheScreenWithSoundAndVibration() throws Exception {
        launchMain();
        inFront();
        clearStarted();
        push(FALLIDO, "Fallido");
        Intent screen = nextStarted();
        assertEquals(NotificacionFallido.class.getName(), screen.getComponent().getClassName());
        assertEquals(FALLIDO, screen.getStringExtra("json"));
        // The handler vibrates for 1000 ms when it opens the screen in front, and posts no
        // notification.
        assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(0, shadowOf(notifications()).size());

        // in front but with no screen to show it over: a notification instead
        VariablesSession.context = null;
        push(FALLIDO, "Fallido");
        assertNull(started());
        assertEquals(1, shadowOf(notifications()).size());
        // After this fallback notificationJson is null, whereas the background push in the first
        // test leaves the payload there.
        assertNull(VariablesSession.notificationJson);
    }

    @Test
    public void printNotificationsRoutesEachCodeOnceAndClearsThePayload() throws Exception {
        TogetitappUsuario main = launchMain();
        // Each sms code is paired with the screen it must open; 99 has no screen, so nothing may
        // start for it.
        Object[][] routes = {{1, NotificacionAceptado.class}, {3, NotificacionServicioIniciado.class},
                {4, NotificacionFallido.class}, {5, NotificacionTerminado.class}, {6, NotificacionCancelado.class},
                {7, NotificacionCambioTecnico.class}, {10, NotificacionPago.class}, {11, NotificacionPagoAceptado.class},
                {12, NotificacionPagoRechazado.class}, {15, NotificacionLlegada.class}, {99, null}};
        for (Object[] route : routes) {
            clearStarted();
            // The inner "json" string lets the check below see which screens are handed it as
            // their extra.
            VariablesSession.notificationJson = new JSONObject().put("sms", route[0]).put("json", "{\"id\":1}");
            main.printNotifications(VariablesSession.notificationJson);
            Intent screen = nextStarted();
            // When no screen started, this compares the expected class with null, so it passes
            // only for the 99 row; when one did, the exact class name is checked further down.
            assertEquals(route[1], screen == null ? null : ((Class<?>) route[1]));
            if (screen != null) {
                // Only NotificacionAceptado and NotificacionCambioTecnico receive the inner "json"
                // string as their extra; every other screen must not.
                assertEquals(route[1].equals(NotificacionAceptado.class) || route[1].equals(NotificacionCambioTecnico.class),
                        "{\"id\":1}".equals(screen.getStringExtra("json")));
                assertEquals(((Class<?>) route[1]).getName(), screen.getComponent().getClassName());
            }
            assertNull(VariablesSession.notificationJson);
        }
        // A non-numeric code starts nothing, yet the payload is still cleared.
        VariablesSession.notificationJson = new JSONObject().put("sms", "x");
        main.printNotifications(VariablesSession.notificationJson);
        assertNull(started());
        assertNull(VariablesSession.notificationJson);
    }

    private String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private void show(Class<? extends android.app.Activity> screen, String json) {
        launch(screen, new Intent().putExtra("json", json));
    }

    @Test
    public void statusScreensUpdateThePanelAndSession() throws Exception {
        withService(5);
        TogetitappUsuario main = launchMain();
        String status = "{\"sms\":3,\"tipo\":\"Lavado\"}";

        // Fed the server's assigned-services answer, NotificacionAceptado fills the technician
        // line, resets the state line and stores the service (id 1) in the session.
        show(NotificacionAceptado.class, new Httpsender().serviciosAsignados());
        assertEquals("Tecnico: Pedro", text(main, R.id.textView_tecnico));
        assertEquals("Definir Estado:", text(main, R.id.textView_estado));
        assertEquals(1, VariablesSession.servicio.getInt("id"));

        // A technician change clears the technician, makes the map page run finalizeService and
        // stops position updates.
        show(NotificacionCambioTecnico.class, status);
        assertEquals("Tecnico: Asignando", text(main, R.id.textView_tecnico));
        assertEquals("javascript:finalizeService()", shadowOf(VariablesSession.webView).getLastLoadedUrl());
        assertFalse(VariablesSession.sendPosition);

        // Service start moves the state to Ejecucion, resumes position updates and shows a dialog
        // titled with the payload's "tipo", here Lavado.
        show(NotificacionServicioIniciado.class, status);
        assertEquals("Estado: Ejecucion", text(main, R.id.textView_estado));
        assertTrue(VariablesSession.sendPosition);
        assertEquals("Lavado", dialogTitle());

        show(NotificacionLlegada.class, status);
        assertEquals("Estado: Tecnico en sitio", text(main, R.id.textView_estado));

        Class<?>[] ending = {NotificacionFallido.class, NotificacionCancelado.class, NotificacionTerminado.class};
        for (Class<?> screen : ending) {
            // Reloading the panel and then loading refrescar means the finalizeService check can
            // only pass if this ending screen loaded it itself. Each one must also bring the
            // request controls back and stop position updates.
            main.loadServicios();
            VariablesSession.webView.loadUrl("javascript:refrescar()");
            show(screen.asSubclass(android.app.Activity.class), status);
            assertTrue(screen.getName(), requestControlsShown(main));
            assertFalse(VariablesSession.sendPosition);
            assertEquals("javascript:finalizeService()", shadowOf(VariablesSession.webView).getLastLoadedUrl());
        }
        // No service is left in the session after the ending screens.
        assertNull(VariablesSession.servicio);

        // The payment result screens need no intent. The rejected one finishes when its dialog's
        // positive button is clicked.
        launch(NotificacionPagoAceptado.class, null);
        assertEquals("Pago aceptado", dialogTitle());
        NotificacionPagoRechazado rechazado = launch(NotificacionPagoRechazado.class, null);
        assertEquals("Pago rechazado", dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(rechazado.isFinishing());
    }
}
