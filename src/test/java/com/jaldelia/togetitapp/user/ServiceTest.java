/*
 * Exercises the service request form, cancelling from the main panel, the payment prompt and the
 * card payment page, each read back through server.cuenta(EMAIL). dialog() and press() act on
 * whichever dialog opened last, so each press must follow the dialog it targets. press() idles the
 * main looper so that the click's follow-up work is done before the next assertion. form() and the
 * card test replace the AsyncTask executor with real threads, because those screens wait on work
 * done off the main thread. paymentPrompt(tipo) reaches the prompt as the main screen opens it,
 * from a service in state 13.
 */
package com.jaldelia.togetitapp.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.common.util.concurrent.Uninterruptibles;
import com.jaldelia.togetitapp.user.beans.MyJavascriptDirection;
import com.jaldelia.togetitapp.user.support.Httpsender;
import com.jaldelia.togetitapp.user.support.StoreageConfigFile;
import com.jaldelia.togetitapp.user.support.VariablesSession;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class ServiceTest extends AppTest {

    /**
     * This takes the latest dialog of any kind and casts it, so a non-alert dialog opened last
     * would fail the cast.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** Opens the form with its task on a real thread, then the page answers from another thread. */
    private FormularioDeServicio form(String direccion) throws Exception {
        launchMain();
        // It is taken from the map WebView before the form opens; the page's answer to
        // resolveDirection comes back through this object's returnValue.
        MyJavascriptDirection android = (MyJavascriptDirection) shadowOf(VariablesSession.webView).getJavascriptInterface("Android");
        // Each AsyncTask gets its own real thread, so the form's task runs beside the test thread
        // while the loop below idles the main looper.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(task).start());
        FormularioDeServicio form = launch(FormularioDeServicio.class, null);
        assertEquals("javascript:resolveDirection()", shadowOf(VariablesSession.webView).getLastLoadedUrl());
        ScheduledExecutorService bridge = Executors.newSingleThreadScheduledExecutor();
        // The answer arrives 500 ms later from another thread, the way a page's JavaScript calls
        // reach a Java interface off the main thread.
        bridge.schedule(() -> android.returnValue(direccion), 500, TimeUnit.MILLISECONDS);
        bridge.shutdown();
        // Polls for up to 5 s, idling the main looper every 10 ms, until the origin field is
        // filled. If it never is, the caller's assertions on that field fail.
        for (long end = System.currentTimeMillis() + 5000; text(form, R.id.editText_origen).isEmpty()
                && System.currentTimeMillis() < end; idle()) {
            Thread.sleep(10);
        }
        return form;
    }

    @Test
    public void formSendsServiceAndReturnsToMain() throws Exception {
        loggedIn("Ana");
        // Stored destino and placa values prefill the form.
        StoreageConfigFile.writefile("Calle 100", app, "destino");
        StoreageConfigFile.writefile("ABC123", app, "placa");
        VariablesSession.idTipoServicio = 1;
        FormularioDeServicio form = form("Cra 7 # 45-10, Bogota - Colombia");
        // The origin keeps the address up to its first "-" and ends with "-": "Cra 7 # 45-10,
        // Bogota - Colombia" gives "Cra 7 # 45-". With no "-" at all, as with "Sin guion" in the
        // next test, the whole text gets a "-" appended.
        assertEquals("Cra 7 # 45-", text(form, R.id.editText_origen));
        assertEquals("Calle 100", text(form, R.id.editText_destino));
        assertEquals("ABC123", text(form, R.id.editText_placa));
        clearStarted();
        form.solicitar(null);
        // The success dialog names the service type, and the server now holds the service in state
        // 4 with the shortened origin.
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Su servicio de Lavado fue registrado"));
        JSONObject servicio = server.cuenta(EMAIL).getJSONObject("servicio");
        assertEquals("Cra 7 # 45-", servicio.getString("origen"));
        assertEquals(4, servicio.getInt("estado"));
        // Its positive button starts the main screen and finishes the form.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(TogetitappUsuario.class.getName(), started());
        assertTrue(form.isFinishing());
    }

    @Test
    public void formChecksOriginThenDestinoThenPlaca() throws Exception {
        loggedIn("Ana");
        VariablesSession.idTipoServicio = 1;
        FormularioDeServicio form = form("Sin guion");
        assertEquals("Sin guion-", text(form, R.id.editText_origen));
        // Fields are checked in the order origin, destino, placa, and the toast names the first
        // empty one.
        String[][] cases = {{"", "", "", "Ingrese el origen."}, {"Cra 7", "", "", "Ingrese el destino."},
                {"Cra 7", "Calle 100", "", "Ingrese la placa."}};
        for (String[] c : cases) {
            ((EditText) form.findViewById(R.id.editText_origen)).setText(c[0]);
            ((EditText) form.findViewById(R.id.editText_destino)).setText(c[1]);
            ((EditText) form.findViewById(R.id.editText_placa)).setText(c[2]);
            form.solicitar(null);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // A rejected form saves no destino and registers no service.
        assertEquals("{}", StoreageConfigFile.readFile(app, "destino"));
        assertTrue(server.cuenta(EMAIL).isNull("servicio"));

        // no answer from the server: the waiting dialog goes and the user is told
        ((EditText) form.findViewById(R.id.editText_placa)).setText("ABC123");
        VariablesSession.server = "http://127.0.0.1:1/";
        form.solicitar(null);
        assertEquals("En este momento no podemos procesar su solicitud", ShadowToast.getTextOfLatestToast());
        // Both the failure toast and a closed progress dialog are required, so the dialog must
        // also be dismissed on the failure path.
        assertFalse(form.progressDialog.isShowing());
    }

    @Test
    public void cancelFromPanelOnlyOnExactEmptyArray() throws Exception {
        withService(4);
        TogetitappUsuario main = launchMain();
        // The service is cancelled on the server first, so confirming on the panel afterwards
        // leaves the panel visible.
        new Httpsender().cancelarServicio();
        main.findViewById(R.id.button_cancelar).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, visibility(main, R.id.relativeLayout_servicio));

        // With a fresh service the same steps ask for confirmation, remove the service on the
        // server and bring back the request controls.
        new Httpsender().crearServicio("Cra 7", "Calle 100", "ABC123", "", 1, 1797400000000L);
        main.findViewById(R.id.button_cancelar).performClick();
        assertEquals("Desea cancelar el servicio ?", shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(server.cuenta(EMAIL).isNull("servicio"));
        assertTrue(requestControlsShown(main));
    }

    private NotificacionPago paymentPrompt(int tipo) throws Exception {
        // For any type but 1, the state-13 service is replaced with one of the given type and set
        // back to 13, so the prompt's buttons follow that type.
        withService(13);
        if (tipo != 1) {
            new Httpsender().cancelarServicio();
            new Httpsender().crearServicio("Cra 7", "Calle 100", "ABC123", "", tipo, 1797400000000L);
            server.cambiarEstado(EMAIL, 13);
        }
        launchMain();
        Intent prompt = null;
        // Keeps the last started intent, which must be the payment prompt the main screen opened
        // for state 13.
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            prompt = next;
        }
        assertEquals(NotificacionPago.class.getName(), prompt.getComponent().getClassName());
        return launch(NotificacionPago.class, prompt);
    }

    @Test
    public void paymentPromptPaysCashCancelsOrOpensCard() throws Exception {
        NotificacionPago pago = paymentPrompt(1);
        String message = shadowOf(dialog()).getMessage().toString();
        // Worked amounts: a price of 20000 plus Iva of 3800 (19% of it) gives a Total of 23800.
        assertTrue(message, message.contains("Lavado $20000") && message.contains("Iva: $3800") && message.contains("Total: $23800"));
        assertTrue(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Neutral asks to pay cash; confirming moves the service to state 14 and closes the
        // prompt.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Desea pagar contraentrega ?", shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(14, server.cuenta(EMAIL).getJSONObject("servicio").getInt("estado"));
        assertTrue(pago.isFinishing());

        server.cambiarEstado(EMAIL, 13);
        // With the assigned-services answer passed straight in, positive opens the card page,
        // while negative and then positive cancels the service.
        pago = launch(NotificacionPago.class, new Intent().putExtra("json", new Httpsender().serviciosAsignados()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PSEpayment.class.getName(), started());
        pago = launch(NotificacionPago.class, new Intent().putExtra("json", new Httpsender().serviciosAsignados()));
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(server.cuenta(EMAIL).isNull("servicio"));
        assertTrue(pago.isFinishing());
    }

    @Test
    public void paymentButtonsFollowOnlineAndEfectivoAndCashNeedsExactEmptyObject() throws Exception {
        NotificacionPago pago = paymentPrompt(3);
        // For type 3, card payment is disabled while cash stays enabled.
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertTrue(dialog().getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        // The server moves the service to 16 before the cash confirmation; afterwards it is still
        // 16 and the prompt stays open.
        server.cambiarEstado(EMAIL, 16);
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(16, server.cuenta(EMAIL).getJSONObject("servicio").getInt("estado"));
        assertFalse(pago.isFinishing());
    }

    @Test
    public void cardPaymentFillsPageAndReportsFollowedLink() throws Exception {
        withService(13);
        launchMain();
        // The quoted first name tests escaping: Ana "La" Diaz must reach setValues as Ana \"La\"
        // Diaz.
        new Httpsender().updateUser("Ana \"La\"", "Diaz", "3001234567", "clave1", EMAIL);
        // Session service id "1" appears in the page call as "SRV-1".
        VariablesSession.idServicio = "1";
        // the task runs on a worker thread, which leaves the page to the main thread: setValues
        // reaches it there, ahead of onPostExecute
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            worker.start();
            Uninterruptibles.joinUninterruptibly(worker);
        });
        PSEpayment pse = Robolectric.buildActivity(PSEpayment.class).create().get();
        WebView page = pse.findViewById(R.id.webView_pse);
        assertEquals("file:///android_asset/payment.html", shadowOf(page).getLastLoadedUrl());
        // Runs main-thread tasks one at a time, at most 50, and stops at the first load after
        // payment.html, before later tasks can replace it.
        for (int i = 0; i < 50 && "file:///android_asset/payment.html".equals(shadowOf(page).getLastLoadedUrl()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Any run of 32 hex digits becomes "MD5", so the check holds whatever that value is. The
        // amounts 23800, 3800 and 20000 match the prompt's total, Iva and price.
        assertEquals("javascript:setValues(508029,\"SRV-1\",\"Lavado\",23800,3800,20000,\"MD5\",512321,\"COP\","
                + "\"ana@correo.co\",\"1\",\"3001234567\",\"Ana \\\"La\\\" Diaz\",\"https:\\/\\/gateway.example\\/checkout\")",
                shadowOf(page).getLastLoadedUrl().replaceAll("[0-9a-f]{32}", "MD5"));
        idle();
        // A link to the payment gateway moves the service to 16 on the server but keeps the page
        // open.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://gateway.example/banco");
        idle();
        assertEquals(16, server.cuenta(EMAIL).getJSONObject("servicio").getInt("estado"));
        assertFalse(pse.isFinishing());
        // The return address carrying estado=4 closes the page.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://payment-return.example/?estado=4");
        assertTrue(pse.isFinishing());
        // The finish button closes a freshly opened page on its own.
        PSEpayment other = launch(PSEpayment.class, null);
        other.findViewById(R.id.Button_finalizar_pse).performClick();
        assertTrue(other.isFinishing());
    }
}
