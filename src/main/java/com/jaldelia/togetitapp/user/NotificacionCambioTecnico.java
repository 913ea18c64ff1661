/*
 * Tells the user the technician is being reassigned. onCreate stops position sending, asks the web
 * view's page to finalize the service, and puts placeholders in place of the technician, phone and
 * photo in the main screen's shared views. It then shows a modal dialog that closes this activity
 * on OK. VariablesSession.servicio is left as it was.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.jaldelia.togetitapp.user.beans.ListenerCancelButton;
import com.jaldelia.togetitapp.user.support.VariablesSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificacionCambioTecnico extends Activity {

	JSONObject jsonObject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared first, so position sending stays off even if parsing the extra fails below.
		VariablesSession.sendPosition = false;
		super.onCreate(savedInstanceState);

		// Skipped when no web view is registered in the session.
		if (VariablesSession.webView != null) {
			VariablesSession.webView.loadUrl("javascript:finalizeService()");
		}

		Log.e("create", "create reasignando");

		try {
			// Only "tipo" is read from the payload; without it, JSONException skips the dialog and
			// every view update.
			jsonObject = new JSONObject(getIntent().getExtras().getString(
					"json"));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(jsonObject.getString("tipo"))
					.setCancelable(false)
					.setPositiveButton("ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});

			// Type, date and origin stay as they were shown; only the fields tied to the
			// technician are reset.
			if (jsonObject.length() > 0) {
				VariablesSession.imageViewLogo.setVisibility(View.INVISIBLE);
				VariablesSession.spinnerServicios.setVisibility(View.INVISIBLE);
				VariablesSession.buttonSolicitar.setVisibility(View.INVISIBLE);

				VariablesSession.textViewTecnico
						.setText("Tecnico: Asignando");

				VariablesSession.textViewTelefono
						.setText("Celular: Asignando");
				// With the listener removed, tapping the phone label no longer acts on the
				// previous number.
				VariablesSession.textViewTelefono.setOnClickListener(null);
				VariablesSession.buttonCancelar
						.setOnClickListener(new ListenerCancelButton());

				// Resets the photo to the bundled default so the previous technician's picture is
				// not left showing.
				VariablesSession.imageViewFoto
						.setImageResource(R.drawable.user);
				VariablesSession.layout.setVisibility(View.VISIBLE);

			} else {
				VariablesSession.imageViewLogo.setVisibility(View.VISIBLE);
				VariablesSession.spinnerServicios.setVisibility(View.VISIBLE);
				VariablesSession.buttonSolicitar.setVisibility(View.VISIBLE);
				VariablesSession.layout.setVisibility(View.INVISIBLE);
			}

			builder.setMessage("Estamos reasignando un tecnico, por favor espere un momento.");

			AlertDialog dialog = builder.show();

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
	 * Same image loader as on the acceptance screen: action "2" downloads params[1] into bmp, and
	 * onPostExecute scales it to 120 by 150 into the shared photo view.
	 */
	private class MyAsyncTask extends AsyncTask<String, Integer, Double> {

		JSONArray arrayServicios;
		Bitmap bmp;
		int accion = 0;

		public MyAsyncTask() {
			arrayServicios = new JSONArray();
		}

		@Override
		protected Double doInBackground(String... params) {
			try {
				accion = Integer.parseInt(params[0]);
				switch (accion) {

				case 2:
					String img_url = params[1];
					URL url;
					url = new URL(img_url);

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
				int width = 120;
				int height = 150;

				Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, width, height,
						true);

				VariablesSession.imageViewFoto.setImageBitmap(scaledBmp);
				break;

			default:
				break;
			}
		}
	}
}
