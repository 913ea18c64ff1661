/*
 * Shows the payment dialog for a service and fills the shared main screen with that service's
 * details. onCreate makes this activity the session context, parses the "json" extra, stores it as
 * the session's current service and builds a dialog that cannot be cancelled. The dialog's card,
 * cash and cancel buttons hand control to listener classes. For a non-empty object it writes the
 * detail texts, the call and cancel handlers and the session service id, and starts a background
 * task that fetches the technician's photo when an "img" key exists. The message shows type,
 * value, VAT and total, and the "online" and "efectivo" flags enable the card and cash buttons.
 */
package com.jaldelia.togetitapp.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.jaldelia.togetitapp.user.beans.ListenerCancelButton;
import com.jaldelia.togetitapp.user.beans.OnCallListener;
import com.jaldelia.togetitapp.user.beans.OnClickCancellPagoListener;
import com.jaldelia.togetitapp.user.beans.OnClickPagoListener;
import com.jaldelia.togetitapp.user.beans.OnclickEfectivoListener;
import com.jaldelia.togetitapp.user.support.VariablesSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class NotificacionPago extends Activity {


    JSONObject jsonObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // From here on the session context refers to this activity.
        VariablesSession.context = this;
        // Declared outside the try so the catch can tell whether the dialog was already shown.
        AlertDialog dialog = null;

        try {
            jsonObject = new JSONObject(getIntent().getExtras()
                    .getString("json"));

            // Stored in the session before any key is read, so other classes hold the whole object
            // even if a later getString fails.
            VariablesSession.servicio = jsonObject;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The buttons' actions live in the listener classes; this activity only styles and
            // enables them after show.
            builder.setTitle("Pago de servicio")
                    .setCancelable(false)
                    .setPositiveButton("T. credito/debito", new OnClickPagoListener())
                    .setNeutralButton("Efectivo", new OnclickEfectivoListener())
                    .setNegativeButton("Cancelar", new OnClickCancellPagoListener());


            // An empty object means there is no service, so the request controls come back instead
            // of the details. The getString("tipo") below then throws, so no dialog is shown in
            // that case and the screen closes.
            if (jsonObject.length() > 0) {
                VariablesSession.imageViewLogo.setVisibility(View.INVISIBLE);
                VariablesSession.spinnerServicios.setVisibility(View.INVISIBLE);
                VariablesSession.buttonSolicitar.setVisibility(View.INVISIBLE);

                // Each getString throws when its key is missing, so a missing key stops the fill
                // partway, with the earlier fields already written.
                VariablesSession.textViewServicio.setText("Servicio: " + jsonObject.getString("tipo"));

                VariablesSession.textViewTecnico.setText("Tecnico: " + jsonObject.getString("tecnico"));
                VariablesSession.textViewFecha.setText("Fecha: " + jsonObject.getString("fecha"));

                VariablesSession.textViewOrigen.setText("Origen: " + jsonObject.getString("origen"));
                VariablesSession.textViewDestino.setText("Destino: " + jsonObject.getString("destino"));
                VariablesSession.textViewTelefono.setText("Celular:" + jsonObject.getString("celular"));

                // The same number is given to the listener on the phone text.
                String celString = jsonObject.getString("celular");


                VariablesSession.textViewTelefono.setOnClickListener(new OnCallListener(celString));


                // Kept in the session for later requests; PSEpayment sends it as the "id"
                // parameter when loading payment methods.
                VariablesSession.idServicio = jsonObject.getString("id");

                VariablesSession.textViewEstado.setText("Pendiente");

                VariablesSession.buttonCancelar.setOnClickListener(new ListenerCancelButton());


                // The photo is optional; without an "img" key the photo view keeps whatever image
                // it had.
                if (jsonObject.has("img")){

                    // Action code 2 is the only one MyAsyncTask handles; the second entry is the
                    // image address.
                    String[] params = {"2",jsonObject.getString("img")};
                    MyAsyncTask myAsyncTask = new MyAsyncTask();
                    myAsyncTask.execute(params);
                }

                VariablesSession.layout.setVisibility(View.VISIBLE);


            } else {
                VariablesSession.imageViewLogo.setVisibility(View.VISIBLE);
                VariablesSession.spinnerServicios.setVisibility(View.VISIBLE);
                VariablesSession.buttonSolicitar.setVisibility(View.VISIBLE);
                VariablesSession.layout.setVisibility(View.INVISIBLE);


            }

            // Example: tipo "Lavado", valor "10", iva "2" and valorTotal "12" give "Lavado $10" in
            // a bordered block, then "Iva: $2" and "Total: $12"; any missing key throws before the
            // dialog is shown.
            String mensaje = "<div style=\"border: solid red 2px;\">" + jsonObject.getString("tipo") + " $" + jsonObject.getString("valor") + "</div><div>Iva: $" + jsonObject.getString("iva") + "</div><div>Total: $" + jsonObject.getString("valorTotal") + "</div>";

            // Html.fromHtml turns the markup into styled text for the dialog message.
            builder.setMessage(Html.fromHtml(mensaje));
            // Create the AlertDialog
            dialog = builder.show();

            // The divider is found by its framework name and tinted only when the lookup returns a
            // view.
            int titleDividerId = this.getResources().getIdentifier("titleDivider", "id", "android");
            View titleDivider = dialog.findViewById(titleDividerId);
            if (titleDivider != null) {
                titleDivider.setBackgroundColor(this.getResources().getColor(R.color.orange));
            }

            // Get the AlertDialog's buttons
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negativeButton != null) {
                negativeButton.setBackgroundColor(this.getResources().getColor(R.color.red));
                negativeButton.setTextColor(this.getResources().getColor(android.R.color.white));

            }

            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveButton != null) {
                // getBoolean accepts a boolean or the strings "true" and "false" and otherwise
                // throws; because the dialog is already shown, the catch then leaves it open with
                // the later buttons unstyled.
                boolean online = jsonObject.getBoolean("online");
                if (online) {
                    positiveButton.setEnabled(true);
                    positiveButton.setBackgroundColor(this.getResources().getColor(R.color.amarillito));
                } else {

                    // A grey, disabled card button leaves cash or cancel as the only choices.
                    positiveButton.setBackgroundColor(this.getResources().getColor(android.R.color.darker_gray));
                    positiveButton.setEnabled(false);
                }

                positiveButton.setTextColor(this.getResources().getColor(android.R.color.white));

            }

            Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (neutralButton != null) {

                // Same rule for cash: the "efectivo" flag alone decides whether the neutral button
                // works.
                if (jsonObject.getBoolean("efectivo")) {
                    neutralButton.setEnabled(true);
                    neutralButton.setBackgroundColor(this.getResources().getColor(R.color.green));
                } else {
                    neutralButton.setEnabled(false);
                    neutralButton.setBackgroundColor(this.getResources().getColor(android.R.color.darker_gray));
                }

                neutralButton.setTextColor(this.getResources().getColor(android.R.color.white));

            }
            // Both flags are read again only for the log line.
            Log.e("formas de pago", "online: " + jsonObject.getBoolean("online") + " efectivo: " + jsonObject.getBoolean("efectivo"));

        } catch (JSONException ex) {
            ex.printStackTrace();
            // Without the dialog there is nothing to act on, so the screen closes.
            if (dialog == null) {
                finish();
            }
        }

    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }


    /**
     * Background photo loader: action 2 downloads and decodes params[1] off the main thread, then
     * onPostExecute scales the result and puts it in the session photo view.
     */
    private class MyAsyncTask extends AsyncTask<String, Integer, Double> {
        int accion = 0;
        Bitmap bmp;

        @Override
        protected Double doInBackground(String... params) {
            try {

                // Kept in a field so onPostExecute branches on the same action.
                accion = Integer.parseInt(params[0]);

                switch (accion) {
                    case 2:
                        // download the technician's photo
                        String img_url = params[1];

                        URL url = new URL(img_url);
                        InputStream in = url.openConnection().getInputStream();
                        // Gives null when the data cannot be decoded as an image.
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        break;
                }


            } catch (ClientProtocolException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Nothing is returned; the bitmap reaches onPostExecute through the bmp field.
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        protected void onPostExecute(Double result) {

            switch (accion) {
                case 2:
                    // A failed download or undecodable data leaves bmp null, and this check keeps
                    // the current photo in that case.
                    if (bmp != null){
                    // A fixed 120 by 150 pixel size with filtering, whatever the source aspect
                    // ratio.
                    int width = 120;
                    int height = 150;
                    Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, width, height, true);

                    VariablesSession.imageViewFoto.setImageBitmap(scaledBmp);
                    }
                    break;
            }

        }

    }
}
