package com.jaldelia.togetitapp.user.support;

import android.app.Activity;
import android.location.Location;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Process-wide statics with no synchronization, shared by activities, the location service and the
 * network receiver. Readers null-check the views and the Activity before use. Only direction is
 * volatile: the page's bridge thread writes it while the form's task waits for it.
 */
public class VariablesSession {
    public  static Activity context;

    public static ImageView imageViewFoto;
    public static Button buttonCancelar;
    public static WebView webView;
    public static ImageView imageViewLogo;
    public  static Location location;

    public  static Spinner spinnerServicios;
    public static Button buttonSolicitar;
    public static ScrollView layout;
    public static String idPush="YOUR_PUSH_SENDER_ID";
    public  static String companyID = "YOUR_COMPANY_ID";
    public static String urlPSE;
    /**
     * 0 means no known driver position; the driver marker is drawn only when both are non-zero.
     */
    public static double latCond=0,lngCond=0;
    public static String idServicio;
    public static volatile String direction;
    public static TextView textViewOrigen;
    public static TextView textViewDestino;
    public static TextView textViewFecha;
    public static TextView textViewTecnico;
    public static TextView textViewTelefono;
    public static TextView textViewServicio;
    public static TextView textViewEstado;
    /**
     * Used as a URL prefix, e.g. server + "ProximityMobile.jsn", so it must end with "/".
     */
    public static String server="https://server.example/";
    public static int login=0;
    public static int idTipoServicio=0;
    public static JSONObject servicio;
    public static JSONObject notificationJson=null;
    public static boolean sendPosition=false;

}
