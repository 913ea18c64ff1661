/*
 * Exercises TogetitappUsuario, the main screen: its start-up (map page, service types, location
 * service) and how it fills the service panel from the server's service and estado. It also covers
 * the request button's routing, the login menu driven by the "on" file, and how connectivity
 * broadcasts recolour titles and refresh the map. State is arranged on the test server and re-read
 * with loadServicios.
 */
package com.jaldelia.togetitapp.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaldelia.togetitapp.user.services.LocationService;
import com.jaldelia.togetitapp.user.support.StoreageConfigFile;
import com.jaldelia.togetitapp.user.support.VariablesSession;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {

    @Test
    public void startLoadsMapTypesAndLocationService() {
        TogetitappUsuario main = launchMain();
        // The map is a local asset page that gets a JavaScript interface named "Android".
        assertEquals("file:///android_asset/map.html", shadowOf(VariablesSession.webView).getLastLoadedUrl());
        assertNotNull(shadowOf(VariablesSession.webView).getJavascriptInterface("Android"));
        Spinner spinner = main.findViewById(R.id.spinner_servicios);
        // The spinner lists the test server's three service types; position 2 shows "Grua".
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("Grua", ((TextView) spinner.getAdapter().getView(2, null, spinner)).getText().toString());
        assertTrue(requestControlsShown(main));
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startFillsPanelWithAssignedService() throws Exception {
        withService(5);
        TogetitappUsuario main = launchMain();
        assertEquals("Servicio: Lavado", text(main, R.id.textView_servicio));
        assertEquals("Técnico: Pedro", text(main, R.id.textView_tecnico));
        assertEquals("Origen: Cra 7", text(main, R.id.textView_origen));
        assertEquals("Celular:3109876543", text(main, R.id.textView_telefono));
        assertEquals("Estado: Ejecucion", text(main, R.id.textView_estado));
        assertEquals(View.VISIBLE, visibility(main, R.id.relativeLayout_servicio));
        // With a service assigned, the request button is hidden and the panel is shown.
        assertEquals(View.INVISIBLE, visibility(main, R.id.button_SolicitarServicio));
        Bitmap foto = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.ImageView01)).getDrawable()).getBitmap();
        // The photo read from user.png is shown as a 120 by 150 bitmap.
        assertEquals(120, foto.getWidth());
        assertEquals(150, foto.getHeight());

        // the phone line opens the dialer
        main.findViewById(R.id.textView_telefono).performClick();
        // The click starts an ACTION_DIAL intent with a tel: URI of the number.
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:3109876543", dial.getDataString());

        // a service sent without a phone still gets its estado (the server's own object is edited)
        server.cuenta(EMAIL).getJSONObject("servicio").remove("celular");
        server.cambiarEstado(EMAIL, 16);
        // loadServicios fetches the service again, so the edited server state shows without
        // relaunching.
        main.loadServicios();
        // The missing phone leaves only the label, and the estado line still updates, here to
        // estado 16.
        assertEquals("Celular:", text(main, R.id.textView_telefono));
        assertEquals("Estado: Validando pago", text(main, R.id.textView_estado));
    }

    @Test
    public void estadoLabelsAndPaymentScreen() throws Exception {
        withService(4);
        TogetitappUsuario main = launchMain();
        // Pairs are checked by index: 5 and 23 both read "Ejecucion", and 99 shows "Pendiente"
        // like 4.
        int[] estados = {4, 13, 14, 5, 23, 16, 99};
        String[] labels = {"Pendiente", "Pendiente de pago", "Pagado en espera de asignacion", "Ejecucion",
                "Ejecucion", "Validando pago", "Pendiente"};
        for (int i = 0; i < estados.length; i++) {
            server.cambiarEstado(EMAIL, estados[i]);
            // sendPosition and the started list are reset each round, so the asserts below see
            // only this load's effect.
            VariablesSession.sendPosition = false;
            clearStarted();
            main.loadServicios();
            assertEquals("Estado: " + labels[i], text(main, R.id.textView_estado));
            // Only the executing estados, 5 and 23, turn position sending on, and only 13 opens
            // the payment screen.
            assertEquals(estados[i] == 5 || estados[i] == 23, VariablesSession.sendPosition);
            assertEquals(estados[i] == 13 ? NotificacionPago.class.getName() : null, started());
        }
    }

    @Test
    public void solicitarGoesToLoginOrFormOrAsksForInternet() {
        TogetitappUsuario main = launchMain();
        Spinner spinner = main.findViewById(R.id.spinner_servicios);
        // The selected item's "id" becomes idTipoServicio; the second type here has id 2.
        spinner.setSelection(1);
        clearStarted();
        main.solicitar(spinner);
        assertEquals(2, VariablesSession.idTipoServicio);
        // When not logged in, the request leads to Login; with VariablesSession.login at 1 it
        // leads to the form.
        assertEquals(Login.class.getName(), started());
        VariablesSession.login = 1;
        main.solicitar(spinner);
        assertEquals(FormularioDeServicio.class.getName(), started());

        VariablesSession.server = "http://127.0.0.1:1/";
        // A main screen launched while the server is unreachable refuses the request with a toast
        // and starts nothing.
        TogetitappUsuario offline = launchMain();
        offline.solicitar(spinner);
        assertEquals("La aplicacion requiere conexion de internet", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void menuFollowsOnFileAndLogsOut() throws Exception {
        withService(4);
        TogetitappUsuario main = launchMain();
        // "{}" is the unwritten-file answer, "0" is logged out and "1" is logged in; only "1"
        // counts as logged in.
        String[] values = {"{}", "0", "1"};
        Menu menu = null;
        for (String on : values) {
            StoreageConfigFile.writefile(on, app, "on");
            // A PopupMenu gives a fresh Menu to inflate into for each value of "on".
            menu = new PopupMenu(main, main.findViewById(R.id.mymap)).getMenu();
            main.onCreateOptionsMenu(menu);
            boolean in = on.equals("1");
            assertEquals(in ? "Salida segura" : "Iniciar sesión", menu.findItem(R.id.action_logout).getTitle());
            assertEquals(in, menu.findItem(R.id.item_perfil).isEnabled());
            // Building the menu also sets VariablesSession.login from "on".
            assertEquals(in ? 1 : 0, VariablesSession.login);
        }
        clearStarted();
        // The menu from the last round was built with "1", so the profile item is enabled and
        // opens Perfil.
        main.onMenuItemSelected(0, menu.findItem(R.id.item_perfil));
        assertEquals(Perfil.class.getName(), started());

        // The same item toggles. While logged in, it logs out: "on" becomes "0", "key" reads as
        // "{}", the menu is relabelled and the request controls return, with nothing started.
        // Pressed again, it opens Login.
        main.onMenuItemSelected(0, menu.findItem(R.id.action_logout));
        assertEquals("0", StoreageConfigFile.readFile(app, "on"));
        assertEquals("{}", StoreageConfigFile.readFile(app, "key"));
        assertEquals("Iniciar sesión", menu.findItem(R.id.action_logout).getTitle());
        assertFalse(menu.findItem(R.id.item_perfil).isEnabled());
        assertTrue(requestControlsShown(main));
        assertNull(started());
        main.onMenuItemSelected(0, menu.findItem(R.id.action_logout));
        assertEquals(Login.class.getName(), started());
    }

    @Test
    public void connectivityColoursTitleAndRefreshesMap() {
        TogetitappUsuario main = launchMain();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so the online state can be restored later.
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // While offline, the title turns red, also on a screen launched after the broadcast.
        assertTrue(red(main.getTitle()));
        assertTrue(red(launch(Login.class, null).getTitle()));

        shadowOf(manager).setActiveNetworkInfo(online);
        // The main screen is made the session context before reconnecting; the reconnect then
        // calls refrescar() on the shared web view.
        VariablesSession.context = main;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // "white" is the platform's own colour, so Html leaves it without a colour span
        assertFalse(red(main.getTitle()));
        assertEquals("javascript:refrescar()", shadowOf(VariablesSession.webView).getLastLoadedUrl());
    }

    private static boolean red(CharSequence title) {
        Spanned spanned = (Spanned) title;
        ForegroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
        // Red means exactly one foreground span, in the colour the app uses for the offline title.
        return spans.length == 1 && spans[0].getForegroundColor() == 0xFFE41E1E;
    }
}
