/*
 * Drives the Login, Registrarse and Perfil screens against the test server. It checks the toasts,
 * the files "key" and "on", VariablesSession.login and which activity was started. Accounts are
 * made through Httpsender.register directly when the screen flow itself is not under test.
 */
package com.jaldelia.togetitapp.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jaldelia.togetitapp.user.support.Httpsender;
import com.jaldelia.togetitapp.user.support.StoreageConfigFile;
import com.jaldelia.togetitapp.user.support.VariablesSession;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    /**
     * Pairs ids and values by index; values needs at least as many entries as ids.
     */
    private static void fill(android.app.Activity activity, int[] ids, String... values) {
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(values[i]);
        }
    }

    /**
     * Fills both fields, triggers the login handler and drains the main looper so the result is in
     * before asserting.
     */
    private Login login(String user, String pass) {
        Login login = launch(Login.class, null);
        fill(login, new int[] {R.id.editText_user, R.id.editText_pass}, user, pass);
        login.login(login.findViewById(R.id.editText_user));
        idle();
        return login;
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() {
        new Httpsender().register("Ana", "Diaz", "3001234567", EMAIL, "clave1");
        login(EMAIL, "");
        // Each login replaces the latest toast, so each assertion sees only the attempt just
        // before it.
        assertEquals("Ingrese nombre de usuario o contraseña", ShadowToast.getTextOfLatestToast());
        login(EMAIL, "otra");
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        // Nothing listens on port 1 of the loopback address, so the request fails, Httpsender
        // answers "{}", and the screen shows the generic error.
        VariablesSession.server = "http://127.0.0.1:1/";
        login(EMAIL, "clave1");
        assertEquals("En este momento no podemos procesar su solicitud", ShadowToast.getTextOfLatestToast());
        // None of the three failures wrote a token, logged in or started an activity.
        assertEquals("{}", StoreageConfigFile.readFile(app, "key"));
        assertEquals(0, VariablesSession.login);
        assertNull(started());
    }

    @Test
    public void loginKeepsTokenSendsPushIdAndOpensMainOrForm() throws Exception {
        new Httpsender().register("Ana", "Diaz", "3001234567", EMAIL, "clave1");
        login(EMAIL, "clave1");
        assertNotEquals("{}", StoreageConfigFile.readFile(app, "key"));
        assertEquals("1", StoreageConfigFile.readFile(app, "on"));
        assertEquals(1, VariablesSession.login);
        // setPush needs the stored token to be a live session
        String regid = GoogleCloudMessaging.getInstance(app).register(VariablesSession.idPush);
        // Registering again with VariablesSession.idPush gives the same id the account holds, so
        // login sent it through setPush.
        assertEquals(regid, server.cuenta(EMAIL).getString("regid"));
        assertEquals(TogetitappUsuario.class.getName(), started());

        // With a service type chosen, a login leads to the request form instead of the main
        // screen.
        VariablesSession.idTipoServicio = 1;
        login(EMAIL, "clave1");
        assertEquals(FormularioDeServicio.class.getName(), started());
        // Once the account has a service, login opens the main screen even though idTipoServicio
        // is still 1.
        new Httpsender().crearServicio("Cra 7", "Calle 100", "ABC123", "", 1, 1797400000000L);
        login(EMAIL, "clave1");
        assertEquals(TogetitappUsuario.class.getName(), started());
    }

    @Test
    public void createAccountLogsInOrShowsServerError() throws Exception {
        // The create handler on Login starts Registrarse.
        launch(Login.class, null).create(null);
        assertEquals(Registrarse.class.getName(), started());
        int[] ids = {R.id.editText_nombre, R.id.editText_apellidos, R.id.editText_celular, R.id.editText_correo,
                R.id.editText_clave};
        Registrarse registrarse = launch(Registrarse.class, null);
        fill(registrarse, ids, "Ana", "Diaz", "3001234567", EMAIL, "clave1");
        registrarse.registrar(null);
        idle();
        assertEquals("Ana", server.cuenta(EMAIL).getString("nombre"));
        assertEquals("1", StoreageConfigFile.readFile(app, "on"));
        assertEquals(TogetitappUsuario.class.getName(), started());

        // A second registration with the same email must fail with a toast, leave the first
        // account's data as it was and start nothing.
        Registrarse again = launch(Registrarse.class, null);
        fill(again, ids, "Eva", "Ruiz", "3000000000", EMAIL, "clave2");
        again.registrar(null);
        assertEquals("El correo ya esta registrado", ShadowToast.getTextOfLatestToast());
        assertEquals("Ana", server.cuenta(EMAIL).getString("nombre"));
        assertNull(started());
    }

    @Test
    public void profileLoadsAndUpdates() throws Exception {
        loggedIn("Ana");
        launchMain();
        Perfil perfil = launch(Perfil.class, null);
        // Perfil fills its fields at launch from the account on the server.
        assertEquals("Ana", text(perfil, R.id.editText_nombre_actualizar));
        assertEquals(EMAIL, text(perfil, R.id.editText_correo_actualizar));
        // the password is not shown; left empty, the one the server sent goes back unchanged
        assertEquals("", text(perfil, R.id.editText_clave_actualizar));
        fill(perfil, new int[] {R.id.editText_nombre_actualizar, R.id.editText_celular_actualizar}, "María", "3115550000");
        perfil.findViewById(R.id.button_actualizar_action).performClick();
        idle();
        assertEquals("Los datos fueron actualizados", ShadowToast.getTextOfLatestToast());
        assertEquals("María", server.cuenta(EMAIL).getString("nombre"));
        assertEquals("3115550000", server.cuenta(EMAIL).getString("celular"));
        assertEquals("clave1", server.cuenta(EMAIL).getString("pass"));
        // A typed password replaces the stored one.
        fill(perfil, new int[] {R.id.editText_clave_actualizar}, "clave2");
        perfil.findViewById(R.id.button_actualizar_action).performClick();
        idle();
        assertEquals("clave2", server.cuenta(EMAIL).getString("pass"));
    }
}
