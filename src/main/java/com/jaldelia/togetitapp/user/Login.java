/*
 * Signs the user in. login sends the entered credentials. On success it saves the session token
 * and a logged-in flag, starts push registration in the background, and opens either the main
 * screen or the service form. onCreate shows the title in red when there is no network, and create
 * opens registration.
 */
package com.jaldelia.togetitapp.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jaldelia.togetitapp.user.support.Httpsender;
import com.jaldelia.togetitapp.user.support.NetworkUtil;
import com.jaldelia.togetitapp.user.support.StoreageConfigFile;
import com.jaldelia.togetitapp.user.support.VariablesSession;

import java.io.IOException;

import org.json.JSONObject;

public class Login extends Activity {

	GoogleCloudMessaging gcm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		VariablesSession.context = this;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		int conn = NetworkUtil.getConnectivityStatus(this);
		// The connection state is checked once, when the screen is created, so the title color
		// does not follow later changes.
		if (conn == NetworkUtil.TYPE_NOT_CONNECTED) {
			setTitle(Html.fromHtml("<font color=\"" + "#E41E1E" + "\">"
					+ getString(R.string.app_name) + "</font>"));
		} else {
			setTitle(Html.fromHtml("<font color=\"" + "white" + "\">"
					+ getString(R.string.app_name) + "</font>"));
		}
	}

	public void login(View v) {

		EditText user = findViewById(R.id.editText_user);
		EditText pass = findViewById(R.id.editText_pass);
		String userString = user.getText().toString();
		String passString = pass.getText().toString();

		if (!userString.equals("") && !passString.equals("")) {

			// The dialog is dismissed as soon as httpsender.login returns, before the reply is
			// parsed.
			ProgressDialog msg = new ProgressDialog(v.getContext());
			msg.setMessage("Cargando...");
			msg.show();

			Httpsender httpsender = new Httpsender();
			String respuesta = httpsender.login(userString, passString, this);

			if (msg.isShowing()) {
				msg.dismiss();
			}

			try {
				JSONObject jsonObject = new JSONObject(respuesta);

				// An "estado" key marks a rejected login. Only the value "no" shows a message; any
				// other value does nothing.
				if (jsonObject.has("estado")) {
					if (jsonObject.getString("estado").equals("no")) {
						Toast.makeText(this,
								"Usuario o contraseña incorrectos",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// A reply with neither "estado" nor "sessionToken" throws here and ends in the
					// generic error toast.
					String token = jsonObject.getString("sessionToken");

					// The token goes to the file named "key" and "1" goes to "on".
					// VariablesSession.login records the same state in memory.
					StoreageConfigFile.writefile(token,
							getApplicationContext(), "key");
					StoreageConfigFile.writefile("1", getApplicationContext(),
							"on");
					VariablesSession.login = 1;

					// Push registration runs asynchronously, and the navigation below does not
					// wait for it.
					getRegId();

					Intent intent = null;
					// When idTipoServicio is 0 the main screen opens directly. Otherwise a
					// non-empty object of assigned services opens the main screen, and an empty
					// one opens the service form.
					if (VariablesSession.idTipoServicio == 0) {
						intent = new Intent(this, TogetitappUsuario.class);
					} else {

						String arrayString = httpsender.serviciosAsignados();
						JSONObject jsonObjectAsignados = new JSONObject(arrayString);
						if (jsonObjectAsignados.length() > 0) {
							intent = new Intent(this, TogetitappUsuario.class);
						} else {
							intent = new Intent(this,
									FormularioDeServicio.class);
						}
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "En este momento no podemos procesar su solicitud",
						Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(this, "Ingrese nombre de usuario o contraseña",
					Toast.LENGTH_SHORT).show();
		}
	}

	public void create(View v) {

		Intent intent = new Intent(this, Registrarse.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * On a background thread, registers with Google Cloud Messaging using the sender id in
	 * VariablesSession.idPush and sends the returned id to the server via setPush. gcm is created
	 * on first use and reused afterwards.
	 */
	public void getRegId() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
					}
					String regid = gcm.register(VariablesSession.idPush);
					Httpsender httpsender = new Httpsender();
					httpsender.setPush(regid);
				} catch (IOException ex) {
					// Only IOException is caught. Its message is logged in onPostExecute, and on
					// success an empty string is logged.
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.e("e", "e regId: " + msg);
			}
		}.execute(null, null, null);
	}

}
