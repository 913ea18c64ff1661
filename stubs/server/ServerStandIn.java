/*
 * Stand-in for the app's own server (VariablesSession.server), which can't be had here. It does
 * the server's work for every endpoint the app posts to, in memory, on a free port of 127.0.0.1:
 * accounts and sessions, the service types of servicios.json beside this file, the user's
 * service, positions and payment fields. The technician's and operator's side is played from Java
 * (asignarTecnico, cambiarEstado). It sends no push and reports no card payment as paid.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the app's .jsn endpoints from memory over an HttpServer bound to a free loopback port,
 * with one context that sends /foto/ paths to the technician-photo handler and every other path
 * through form parsing and responder. Accounts live in a list searched by email ignoring case, and
 * Login puts a random UUID token into a session map that later requests name in their sessionToken
 * field. responder branches to registrar, consultar or actualizar, which read and change each
 * account's single service JSON, built by crearServicio from the tipos in servicios.json. Requests
 * and the Java-side calls share this state under the instance lock, and asignarTecnico and
 * cambiarEstado need the account to already hold a service.
 */
public class ServerStandIn {

    static class Usuario {
        String nombre, apellidos, celular, email, clave, regid;
        Double latitud, longitud, tecnicoLat, tecnicoLng;
        JSONObject servicio;
        byte[] fotoTecnico;
    }

    private final HttpServer http;
    private final JSONObject datos;
    private final List<Usuario> usuarios = new ArrayList<>();
    private final Map<String, Usuario> sesiones = new HashMap<>();
    private int siguienteServicio = 1;

    private ServerStandIn() throws IOException, JSONException {
        datos = new JSONObject(new String(leer(ServerStandIn.class.getResourceAsStream("servicios.json")), "UTF-8"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::atender);
        http.start();
    }

    public static ServerStandIn start() throws IOException, JSONException {
        return new ServerStandIn();
    }

    /** The address to put in VariablesSession.server. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The technician takes the user's service: name, phone, position and photo (a PNG, or null). */
    public synchronized void asignarTecnico(String email, String nombre, String celular, double lat, double lng,
            byte[] foto) throws JSONException {
        Usuario usuario = buscar(email);
        usuario.servicio.put("tecnico", nombre).put("celular", celular);
        usuario.fotoTecnico = foto;
        if (foto != null) {
            usuario.servicio.put("img", url() + "foto/" + usuario.servicio.getInt("id") + ".png");
        }
        usuario.tecnicoLat = lat;
        usuario.tecnicoLng = lng;
    }

    /** The operator moves the user's service to another state. */
    public synchronized void cambiarEstado(String email, int estado) throws JSONException {
        buscar(email).servicio.put("estado", estado);
    }

    /** What the server holds of an account, its position and its service ({} when unknown). */
    public synchronized JSONObject cuenta(String email) throws JSONException {
        Usuario usuario = buscar(email);
        if (usuario == null) {
            return new JSONObject();
        }
        return perfil(usuario).put("regid", usuario.regid).put("latitud", usuario.latitud)
                .put("longitud", usuario.longitud).put("servicio", usuario.servicio);
    }

    private void atender(HttpExchange exchange) throws IOException {
        String ruta = exchange.getRequestURI().getPath();
        if (ruta.startsWith("/foto/")) {
            enviarFoto(exchange, ruta);
            return;
        }
        String respuesta;
        int estado = 200;
        try {
            Map<String, String> form = formulario(exchange);
            String nombre = exchange.getRequestURI().getPath().substring(1);
            synchronized (this) {
                respuesta = responder(nombre, form, sesiones.get(form.get("sessionToken")));
            }
            if (respuesta == null) {
                estado = 404;
                respuesta = "{}";
            }
        } catch (JSONException | NoSuchAlgorithmException | RuntimeException e) {
            estado = 500;
            respuesta = JSONObject.quote(e.toString());
        }
        byte[] cuerpo = respuesta.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(estado, cuerpo.length);
        OutputStream out = exchange.getResponseBody();
        out.write(cuerpo);
        out.close();
    }

    private void enviarFoto(HttpExchange exchange, String ruta) throws IOException {
        byte[] foto = null;
        synchronized (this) {
            for (Usuario usuario : usuarios) {
                if (usuario.servicio != null && ruta.equals("/foto/" + usuario.servicio.optInt("id") + ".png")) {
                    foto = usuario.fotoTecnico;
                }
            }
        }
        if (foto == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, foto.length);
        OutputStream out = exchange.getResponseBody();
        out.write(foto);
        out.close();
    }

    private String responder(String endpoint, Map<String, String> form, Usuario usuario)
            throws JSONException, NoSuchAlgorithmException, IOException {
        switch (endpoint) {
            case "Registrar.jsn":
                return registrar(form);
            case "Login.jsn":
                Usuario cuenta = buscar(form.get("email"));
                if (cuenta == null || !cuenta.clave.equals(form.get("pass"))) {
                    return new JSONObject().put("estado", "no").toString();
                }
                String token = UUID.randomUUID().toString();
                sesiones.put(token, cuenta);
                return new JSONObject().put("sessionToken", token).toString();
            case "LoadServicios.jsn":
                return datos.getJSONArray("tipos").toString();
            case "ServiciosAsignados.jsn":
            case "ProximityMobile.jsn":
            case "LoadProfile.jsn":
            case "LoadMetodosPago.jsn":
                // answers that read as "nothing" without a session
                return usuario == null ? "{}" : consultar(endpoint, form, usuario);
            default:
                if (!endpoint.endsWith(".jsn")) {
                    return null;
                }
                return usuario == null ? error("Sesion no valida") : actualizar(endpoint, form, usuario);
        }
    }

    private String registrar(Map<String, String> form) throws JSONException {
        String[] campos = {"nombre", "apellidos", "celular", "email", "clave"};
        for (String campo : campos) {
            if (form.get(campo) == null || form.get(campo).trim().isEmpty()) {
                return error("Todos los campos son obligatorios");
            }
        }
        if (buscar(form.get("email")) != null) {
            return error("El correo ya esta registrado");
        }
        Usuario usuario = new Usuario();
        llenar(usuario, form);
        usuarios.add(usuario);
        return new JSONObject().put("email", usuario.email).toString();
    }

    private String consultar(String endpoint, Map<String, String> form, Usuario usuario)
            throws JSONException, NoSuchAlgorithmException, IOException {
        JSONObject servicio = usuario.servicio;
        switch (endpoint) {
            case "ServiciosAsignados.jsn":
                return servicio == null ? "{}" : servicio.toString();
            case "ProximityMobile.jsn":
                usuario.latitud = Double.valueOf(form.get("latitud"));
                usuario.longitud = Double.valueOf(form.get("longitud"));
                if (servicio == null || usuario.tecnicoLat == null) {
                    return "{}";
                }
                return new JSONObject().put("lat", usuario.tecnicoLat).put("lng", usuario.tecnicoLng).toString();
            case "LoadProfile.jsn":
                return perfil(usuario).toString();
            default:
                if (servicio == null || !servicio.getString("id").equals(form.get("id"))) {
                    return "{}";
                }
                return metodosPago(usuario, servicio).toString();
        }
    }

    private JSONObject metodosPago(Usuario usuario, JSONObject servicio)
            throws JSONException, NoSuchAlgorithmException, IOException {
        JSONObject pago = datos.getJSONObject("pago");
        String referencia = "SRV-" + servicio.getInt("id");
        long amount = servicio.getLong("valorTotal");
        String firma = pago.getString("apiKey") + "~" + pago.getLong("merchantId") + "~" + referencia + "~"
                + amount + "~" + pago.getString("currency");
        StringBuilder signature = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(firma.getBytes("UTF-8"))) {
            signature.append(String.format("%02x", b));
        }
        return new JSONObject().put("merchantid", pago.getLong("merchantId")).put("referecode", referencia)
                .put("description", servicio.getString("tipo")).put("amount", amount)
                .put("tax", servicio.getLong("iva")).put("taxReturnBase", servicio.getLong("valor"))
                .put("signature", signature.toString()).put("accountId", pago.getLong("accountId"))
                .put("currency", pago.getString("currency")).put("buyerEmail", usuario.email)
                .put("extra1", servicio.getString("id")).put("mobilePhone", usuario.celular)
                .put("payerFullName", usuario.nombre + " " + usuario.apellidos)
                .put("server", pago.getString("gateway"));
    }

    private String actualizar(String endpoint, Map<String, String> form, Usuario usuario) throws JSONException {
        JSONObject servicio = usuario.servicio;
        switch (endpoint) {
            case "SetPush.jsn":
                usuario.regid = form.get("regid");
                return "{}";
            case "UpdateUser.jsn":
                Usuario otro = buscar(form.get("email"));
                if (otro != null && otro != usuario) {
                    return error("El correo ya esta registrado");
                }
                llenar(usuario, form);
                return "{}";
            case "CrearServicio.jsn":
                return crearServicio(form, usuario);
            case "CancelarServicio.jsn":
                if (servicio == null) {
                    return error("No tiene un servicio activo");
                }
                usuario.servicio = null;
                usuario.tecnicoLat = usuario.tecnicoLng = null;
                return "[]";
            case "ContraEntrega.jsn":
                if (servicio == null || !servicio.getString("id").equals(form.get("id"))
                        || servicio.getInt("estado") != 13 || !servicio.getBoolean("efectivo")) {
                    return error("El servicio no admite pago contraentrega");
                }
                servicio.put("pago", "efectivo").put("estado", 14);
                return "{}";
            case "CambioPendienteConfirmacion.jsn":
                if (servicio == null) {
                    return error("No tiene un servicio activo");
                }
                servicio.put("estado", 16);
                return "{}";
            default:
                return null;
        }
    }

    private String crearServicio(Map<String, String> form, Usuario usuario) throws JSONException {
        if (usuario.servicio != null) {
            return new JSONObject().put("response", "Ya tiene un servicio en curso").toString();
        }
        JSONObject tipo = null;
        JSONArray tipos = datos.getJSONArray("tipos");
        for (int i = 0; i < tipos.length(); i++) {
            if (String.valueOf(tipos.getJSONObject(i).getInt("id")).equals(form.get("idTipoServicio"))) {
                tipo = tipos.getJSONObject(i);
            }
        }
        if (tipo == null) {
            return new JSONObject().put("response", "Tipo de servicio no valido").toString();
        }
        long valor = tipo.getLong("valor");
        long iva = Math.round(valor * datos.getInt("ivaPorcentaje") / 100.0);
        String fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(form.get("fecha"))));
        usuario.servicio = new JSONObject().put("id", siguienteServicio++).put("tipo", tipo.getString("nombre"))
                .put("tecnico", "").put("celular", "").put("fecha", fecha).put("origen", form.get("origen"))
                .put("destino", form.get("destino")).put("placa", form.get("placa"))
                .put("descripcion", form.get("descripcion")).put("estado", 4).put("valor", valor)
                .put("iva", iva).put("valorTotal", valor + iva).put("online", tipo.getBoolean("online"))
                .put("efectivo", tipo.getBoolean("efectivo"));
        return new JSONObject().put("response", "Su servicio de " + tipo.getString("nombre")
                + " fue registrado para el " + fecha + ", pronto le asignaremos un tecnico.").toString();
    }

    private Usuario buscar(String email) {
        for (Usuario usuario : usuarios) {
            if (usuario.email.equalsIgnoreCase(email)) {
                return usuario;
            }
        }
        return null;
    }

    private static void llenar(Usuario usuario, Map<String, String> form) {
        usuario.nombre = form.get("nombre");
        usuario.apellidos = form.get("apellidos");
        usuario.celular = form.get("celular");
        usuario.email = form.get("email");
        usuario.clave = form.get("clave");
    }

    private static JSONObject perfil(Usuario usuario) throws JSONException {
        return new JSONObject().put("nombre", usuario.nombre).put("apellidos", usuario.apellidos)
                .put("celular", usuario.celular).put("email", usuario.email).put("pass", usuario.clave);
    }

    private static String error(String texto) throws JSONException {
        return new JSONObject().put("error", texto).toString();
    }

    /** The posted form, decoded with the charset its Content-Type names (ISO-8859-1 if none). */
    private static Map<String, String> formulario(HttpExchange exchange) throws IOException {
        String tipo = exchange.getRequestHeaders().getFirst("Content-Type");
        String charset = "ISO-8859-1";
        if (tipo != null && tipo.contains("charset=")) {
            charset = tipo.substring(tipo.indexOf("charset=") + 8).trim();
        }
        Map<String, String> form = new HashMap<>();
        String cuerpo = new String(leer(exchange.getRequestBody()), "ISO-8859-1");
        for (String par : cuerpo.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                form.put(URLDecoder.decode(par.substring(0, igual), charset),
                        URLDecoder.decode(par.substring(igual + 1), charset));
            }
        }
        return form;
    }

    private static byte[] leer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}
