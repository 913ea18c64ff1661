/*
 * Every public call funnels into execute, which builds one form-encoded POST. All calls but
 * loadServiciosUser go through post, which runs execute on a new thread and blocks until it
 * finishes. The token flag chooses whether the stored session token is appended, so login and
 * register work before any session exists. Answers are raw response text, left for callers to
 * parse as JSON.
 */
package com.jaldelia.togetitapp.user.support;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The app's client of its server: each call posts form pairs to VariablesSession.server +
 * "<Name>.jsn" and answers the response body. Calls on the logged-in user's behalf send the
 * session token stored under "key".
 */
public class Httpsender {

    public String login(String user, String pass, Context context) {
        return post("Login.jsn", false, "email", user, "pass", pass);
    }

    public String register(String nombre, String apellidos, String celular, String email, String clave) {
        return post("Registrar.jsn", false, "nombre", nombre, "apellidos", apellidos, "celular", celular,
                "email", email, "clave", clave);
    }

    public String serviciosAsignados() {
        return post("ServiciosAsignados.jsn", true);
    }

    /**
     * Runs on the calling thread and lets network errors propagate instead of answering "{}".
     */
    public String loadServiciosUser() throws ClientProtocolException, IOException {
        return execute("LoadServicios.jsn", false, "companyID", VariablesSession.companyID);
    }

    public String crearServicio(String origen, String destino, String placa, String descripcion, int idTipoServicio, long fecha) {
        // Numbers are sent as their decimal text, so idTipoServicio 1 goes as "1".
        return post("CrearServicio.jsn", true, "origen", origen, "destino", destino, "placa", placa,
                "descripcion", descripcion, "idTipoServicio", "" + idTipoServicio, "fecha", "" + fecha);
    }

    public String cancelarServicio() {
        return post("CancelarServicio.jsn", true);
    }

    public String contraEntrega(String id) {
        return post("ContraEntrega.jsn", true, "id", id);
    }

    /**
     * The server's answer is discarded; a failure shows only in the printed stack trace.
     */
    public void setPush(String regid) {
        post("SetPush.jsn", true, "regid", regid);
    }

    public void updateUser(String nombre, String apellidos, String celular, String clave, String correo) {
        post("UpdateUser.jsn", true, "nombre", nombre, "apellidos", apellidos, "celular", celular,
                "clave", clave, "email", correo);
    }

    /**
     * Runs the request on its own thread, since several callers are on the main thread, and
     * answers "{}" when it fails.
     */
    private String post(final String name, final boolean withToken, final String... pairs) {
        FutureTask<String> task = new FutureTask<String>(() -> execute(name, withToken, pairs));
        new Thread(task).start();
        try {
            // get() waits for the thread. An IOException thrown by execute arrives wrapped in an
            // ExecutionException and, like an interruption, yields "{}".
            return task.get();
        } catch (Exception e) {
            e.printStackTrace();
            return "{}";
        }
    }

    private String execute(String name, boolean withToken, String... pairs) throws ClientProtocolException, IOException {
        HttpPost request = new HttpPost(VariablesSession.server + name);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // pairs alternates name and value, so its length must be even; an odd count throws on the
        // last lookup.
        for (int i = 0; i < pairs.length; i += 2) {
            nameValuePairs.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        }
        if (withToken) {
            // Needs VariablesSession.context to be set. With no "key" file, readFile answers "{}",
            // and that text is sent as the token.
            String sessionToken = StoreageConfigFile.readFile(VariablesSession.context, "key");
            nameValuePairs.add(new BasicNameValuePair("sessionToken", sessionToken));
        }
        request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = httpClient.execute(request);
        HttpEntity entity = response.getEntity();
        // A response without an entity also answers "{}", the same text as a failed call.
        String json = "{}";
        if (entity != null) {
            json = EntityUtils.toString(entity, "UTF-8");
        }
        return json;
    }
}
