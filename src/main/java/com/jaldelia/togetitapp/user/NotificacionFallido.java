/*
 * Shows a dialog that cannot be cancelled, telling the user a service was declared failed, and
 * puts the shared main screen back into its request state. onCreate turns off the session's
 * position-sending flag and asks the session web view, when there is one, to run its
 * finalizeService script. It then parses the "json" intent extra and uses its "tipo" value as the
 * dialog title. Before the dialog appears, the shared logo, service spinner and request button are
 * shown again and the service layout is hidden. Pressing ok closes the activity.
 */
package com.jaldelia.togetitapp.user;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jaldelia.togetitapp.user.support.VariablesSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificacionFallido extends Activity {
    /**
     * Service data parsed from the intent extra; the getter and setter below expose it.
     */
    JSONObject jsonObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before any parsing, so position updates stop even if the JSON that follows
        // fails.
        VariablesSession.sendPosition = false;

        super.onCreate(savedInstanceState);
        // Skipped when no web view is stored in the session.
        if (VariablesSession.webView != null)
            VariablesSession.webView.loadUrl("javascript:finalizeService()");

        try {
            jsonObject = new JSONObject(getIntent().getExtras()
                    .getString("json"));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // getString throws JSONException when "tipo" is missing, which jumps past the screen
            // reset and the dialog to the catch.
            builder.setTitle(jsonObject.getString("tipo"))
                    .setCancelable(false)
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Closing the activity is the only way out, since the dialog is not
                            // cancelable.
                            NotificacionFallido.this.finish();
                        }
                    });

            // These views live in static session fields, so the changes land on the screen that
            // started this activity, not on this activity, which sets no content view.
            VariablesSession.imageViewLogo.setVisibility(View.VISIBLE);
            VariablesSession.spinnerServicios.setVisibility(View.VISIBLE);
            VariablesSession.buttonSolicitar.setVisibility(View.VISIBLE);
            VariablesSession.layout.setVisibility(View.INVISIBLE);

            builder.setMessage("El servicio de se ha declarado fallido");
            // Create the AlertDialog
            AlertDialog dialog = builder.show();

            // The divider is looked up by its framework resource name, so when the platform theme
            // has no such view the lookup gives null and the tint is skipped.
            int titleDividerId = this.getResources().getIdentifier("titleDivider", "id", "android");
            View titleDivider = dialog.findViewById(titleDividerId);
            if (titleDivider != null) {
                titleDivider.setBackgroundColor(this.getResources().getColor(R.color.orange));
            }

            // Get the AlertDialog's buttons
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setBackgroundColor(this.getResources().getColor(R.color.green));
                positiveButton.setTextColor(this.getResources().getColor(android.R.color.white));

            }


        } catch (JSONException ex) {
            // Only the trace is printed, so the activity stays open with no dialog.
            ex.printStackTrace();
        }

    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }


    /**
     * Background image loader: params[0] picks the action, and only 2 is handled, with params[1]
     * as the image address; the bitmap is decoded off the main thread and shown on it.
     */
    private class MyAsyncTask extends AsyncTask<String, Integer, Double> {
        JSONArray arrayServicios = new JSONArray();
        int accion = 0;
        Bitmap bmp;

        @Override
        protected Double doInBackground(String... params) {
            try {

                // The action is kept in a field so onPostExecute can branch on the same value.
                accion = Integer.parseInt(params[0]);

                switch (accion) {
                    case 2:
                        // download the image
                        String img_url = params[1];

                        URL url = new URL(img_url);
                        InputStream in = url.openConnection().getInputStream();
                        // decodeStream returns null when the data cannot be decoded as an image.
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        break;
                }


            } catch (ClientProtocolException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Nothing is returned; the decoded bitmap reaches onPostExecute through the bmp field.
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        protected void onPostExecute(Double result) {

            switch (accion) {
                case 2:
                    // Scaled to a fixed 120 by 150 pixels with filtering, whatever the source
                    // aspect ratio.
                    int width = 120;
                    int height = 150;
                    Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, width, height, true);
                    VariablesSession.imageViewFoto.setImageBitmap(scaledBmp);

                    break;


            }

        }

    }
}
