/*
 * Reports that a requested service was accepted. onCreate reads the service from the intent's
 * "json" extra and saves it as VariablesSession.servicio. It writes the service details into
 * main-screen views held in VariablesSession, hides the request controls and shows the service
 * panel. A modal dialog then sums up the service and closes this activity on OK. When an image URL
 * is given, a background task loads it into the shared photo view.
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

import com.jaldelia.togetitapp.user.beans.ListenerCancelButton;
import com.jaldelia.togetitapp.user.beans.OnCallListener;
import com.jaldelia.togetitapp.user.support.VariablesSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificacionAceptado extends Activity {

	JSONObject jsonObject;
	int id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		try {
			// Each getString or getInt below throws JSONException when its key is missing. The
			// catch then skips every later step, so views already updated keep their new text and
			// no dialog appears.
			jsonObject = new JSONObject(getIntent().getExtras().getString(
					"json"));

			id = jsonObject.getInt("id");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(jsonObject.getString("tipo"))
					.setCancelable(false)
					.setPositiveButton("ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});

			VariablesSession.servicio = jsonObject;
			if (jsonObject.length() > 0) {
				VariablesSession.imageViewLogo.setVisibility(View.INVISIBLE);
				VariablesSession.spinnerServicios.setVisibility(View.INVISIBLE);
				VariablesSession.buttonSolicitar.setVisibility(View.INVISIBLE);

				VariablesSession.textViewServicio.setText("Servicio: "
						+ jsonObject.getString("tipo"));

				VariablesSession.textViewTecnico.setText("Tecnico: "
						+ jsonObject.getString("tecnico"));

				VariablesSession.textViewFecha.setText("Fecha: "
						+ jsonObject.getString("fecha"));

				VariablesSession.textViewOrigen.setText("Origen: "
						+ jsonObject.getString("origen"));

				// Among the text fields only destino is optional; without it the label stays
				// "Destino: ".
				if (jsonObject.has("destino")) {
					VariablesSession.textViewDestino.setText("Destino: "
							+ jsonObject.getString("destino"));
				} else {
					VariablesSession.textViewDestino.setText("Destino: ");
				}

				VariablesSession.textViewTelefono.setText("Celular:"
						+ jsonObject.getString("celular"));

				String celString = jsonObject.getString("celular");

				// The click handler gets the raw celular value, without the "Celular:" prefix
				// shown in the label.
				VariablesSession.textViewTelefono
						.setOnClickListener(new OnCallListener(celString));
				VariablesSession.textViewEstado.setText("Definir Estado:");

				VariablesSession.buttonCancelar
						.setOnClickListener(new ListenerCancelButton());

				// The photo is fetched only when an img URL is present. Action code "2" selects
				// the download branch of MyAsyncTask.
				if (jsonObject.has("img")) {
					String img = jsonObject.getString("img");
					MyAsyncTask myAsyncTask = new MyAsyncTask();
					String[] myTaskParams = { "2", img };
					myAsyncTask.execute(myTaskParams);
				}

				VariablesSession.layout.setVisibility(View.VISIBLE);

			} else {
				VariablesSession.imageViewLogo.setVisibility(View.VISIBLE);
				VariablesSession.spinnerServicios.setVisibility(View.VISIBLE);
				VariablesSession.buttonSolicitar.setVisibility(View.VISIBLE);
				VariablesSession.layout.setVisibility(View.INVISIBLE);
			}

			// For example, tipo "Grua", fecha "10:00" and tecnico "T1" give "El servicio de: Grua
			// de las 10:00 sera realizado por: T1.".
			builder.setMessage(
					"El servicio de: " + jsonObject.getString("tipo")
							+ " de las " + jsonObject.getString("fecha")
							+ " sera realizado por: "
							+ jsonObject.getString("tecnico") + ".");

			AlertDialog dialog = builder.show();

			// Recolors the platform title divider and the OK button. Lookups that find nothing are
			// skipped.
			int dividerId = getResources().getIdentifier("titleDivider", "id",
					"android");
			View divider = dialog.findViewById(dividerId);
			if (divider != null)
				divider.setBackgroundColor(getResources().getColor(
						R.color.orange));

			Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (positiveButton != null) {
				positiveButton.setBackgroundColor(getResources().getColor(R.color.green));
				positiveButton.setTextColor(getResources().getColor(android.R.color.white));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	/**
	 * Downloads an image off the UI thread. params[0] is an action code, and only 2 does anything,
	 * reading the URL in params[1]. accion is set in doInBackground and read in onPostExecute so
	 * both pick the same branch.
	 */
	private class MyAsyncTask extends AsyncTask<String, Integer, Double> {

		Bitmap bmp;
		int accion = 0;

		@Override
		protected Double doInBackground(String... params) {
			try {
				accion = Integer.parseInt(params[0]);
				switch (accion) {

				case 2:
					String img_url = params[1];
					URL url = new URL(img_url);

					InputStream in = url.openConnection().getInputStream();
					bmp = BitmapFactory.decodeStream(in);
					in.close();

					break;
				default:
					break;
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Double result) {
			switch (accion) {
			case 2:
				// The image is scaled to a fixed 120 by 150 pixels, whatever the source's aspect
				// ratio.
				int width = 120;
				int height = 150;

				// If the download or decoding failed, bmp is null and scaling throws. The
				// exception is swallowed and the photo view keeps its previous image.
				try {
					Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, width, height,
							true);

					VariablesSession.imageViewFoto.setImageBitmap(scaledBmp);
				} catch (Exception e) {
				}
				break;

			default:
				break;
			}
		}
	}
}
