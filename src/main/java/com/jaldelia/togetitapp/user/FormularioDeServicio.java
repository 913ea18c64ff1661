/*
 * Collects and sends a service request. onCreate fills destination and plate with values saved by
 * an earlier request. It also starts a background task that waits for a resolved current address
 * in the shared session and puts its first part in the origin field. solicitar checks the fields,
 * saves destination and plate, and sends the request with the chosen date and time. It then shows
 * the server's reply in a dialog whose OK returns to the main screen. Other screens share state
 * with this one through the static fields of VariablesSession.
 */
package com.jaldelia.togetitapp.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jaldelia.togetitapp.user.support.Httpsender;
import com.jaldelia.togetitapp.user.support.StoreageConfigFile;
import com.jaldelia.togetitapp.user.support.VariablesSession;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class FormularioDeServicio extends Activity {

	EditText editTextOrigen;
	EditText editTextDestino;
	EditText editTextPlaca;
	
	ProgressDialog progressDialog;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before the saved values are read below, because both reads pass
		// VariablesSession.context.
		VariablesSession.context = this;
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Cargando ...");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_formulario_de_servicio);

		String destino = StoreageConfigFile.readFile(
				VariablesSession.context, "destino");
		String placa = StoreageConfigFile
				.readFile(VariablesSession.context, "placa");

		editTextOrigen = findViewById(R.id.editText_origen);
		editTextDestino = findViewById(R.id.editText_destino);
		editTextPlaca = findViewById(R.id.editText_placa);

		// A saved value of "{}" counts as nothing saved, so the field is left empty.
		if (!destino.equals("{}")) {
			editTextDestino.setText(destino);
		}
		if (!placa.equals("{}")) {
			editTextPlaca.setText(placa);
		}

		// Started only after the fields are bound, because onPostExecute writes into
		// editTextOrigen.
		MyAsyncTask myAsyncTask = new MyAsyncTask();
		myAsyncTask.execute();
	}

	/**
	 * Click handler for the request button. The progress dialog opens first, and every exit path
	 * closes it: each check's toast, the error toast, or the reply dialog.
	 */
	public void solicitar(View v) {

		progressDialog.show();

		DatePicker datePicker = findViewById(R.id.datePicker1);
		TimePicker timePicker = findViewById(R.id.timePicker1);

		int day = datePicker.getDayOfMonth();
		int month = datePicker.getMonth();
		int year = datePicker.getYear();
		int hour = timePicker.getCurrentHour();
		int minute = timePicker.getCurrentMinute();
		// Starts from the current instant and overwrites only date, hour and minute, so seconds
		// and milliseconds stay those of now. DatePicker months count from zero like
		// Calendar.MONTH, so index 2 means March in both and needs no shift.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		EditText editTextOrigen = findViewById(R.id.editText_origen);
		EditText editTextDestino = findViewById(R.id.editText_destino);
		EditText editTextPlaca = findViewById(R.id.editText_placa);
		EditText editTextDescripcion = findViewById(R.id.editText_descripcion);

		// Fields are checked in the order origin, destination, plate, and only the first empty one
		// is reported. The description may be empty.
		if (editTextOrigen.getText().toString().equals("")) {
			Toast.makeText(this, "Ingrese el origen.", Toast.LENGTH_SHORT)
					.show();
			progressDialog.hide();
		} else if (editTextDestino.getText().toString().equals("")) {
			Toast.makeText(this, "Ingrese el destino.", Toast.LENGTH_SHORT)
					.show();
			progressDialog.hide();
		} else if (editTextPlaca.getText().toString().equals("")) {
			Toast.makeText(this, "Ingrese la placa.", Toast.LENGTH_SHORT)
					.show();
			progressDialog.hide();
		} else {
			// Destination and plate are saved before sending, so they fill the next form even if
			// the request fails.
			StoreageConfigFile.writefile(editTextDestino.getText().toString(),
					getApplicationContext(), "destino");
			StoreageConfigFile.writefile(editTextPlaca.getText().toString(),
					getApplicationContext(), "placa");
			Httpsender httpsender = new Httpsender();
			// The chosen time is sent as epoch milliseconds, together with the service type kept
			// in the session.
			String response = httpsender.crearServicio(editTextOrigen.getText()
					.toString(), editTextDestino.getText().toString(),
					editTextPlaca.getText().toString(), editTextDescripcion
							.getText().toString(),
					VariablesSession.idTipoServicio, calendar.getTime()
							.getTime());
			try {
				JSONObject jsonObject = new JSONObject(response);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Servicio").setCancelable(false)
						.setPositiveButton("ok", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// OK returns to the main screen, clears the activities above it,
								// and finishes this form.
								Intent startMain = new Intent(
										FormularioDeServicio.this,
										TogetitappUsuario.class);
								startMain
										.addCategory(Intent.CATEGORY_HOME);
								startMain
										.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startMain
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(startMain);
								finish();

							}
						});
				// A response without a "response" key throws here. No dialog is shown then; the
				// waiting dialog closes and a toast tells the user.
				builder.setMessage(jsonObject.getString("response"));
				progressDialog.dismiss();
				AlertDialog dialog = builder.show();

				// titleDivider is looked up by name in the platform package. When that lookup
				// finds no view, the recoloring is skipped.
				int dividerId = getResources().getIdentifier("titleDivider",
						"id", "android");
				View divider = dialog.findViewById(dividerId);
				if (divider != null)
					divider.setBackgroundColor(getResources().getColor(
							R.color.orange));

				Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				if (positiveButton != null) {
					positiveButton.setBackgroundColor(getResources().getColor(
							R.color.green));
					positiveButton.setTextColor(getResources()
							.getColor(android.R.color.white));
				}

			} catch (JSONException e) {
				e.printStackTrace();
				progressDialog.dismiss();
				Toast.makeText(this, "En este momento no podemos procesar su solicitud",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Replaces the default back action without calling super. It starts the main screen with the
	 * same flags as the reply dialog's OK button.
	 */
	@Override
	public void onBackPressed() {
		
		Intent startMain = new Intent(FormularioDeServicio.this,
				TogetitappUsuario.class);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startMain);
		
		
	}

	/**
	 * Its String parameters and Double result carry nothing. The shared VariablesSession.direction
	 * field is the only link between its three steps.
	 */
	private class MyAsyncTask extends AsyncTask<String, Integer, Double> {
		@Override
		protected Double doInBackground(String... params) {
			// Waits until the web view has resolved the current address
			while (true) {
				if (VariablesSession.direction != null) {
					break;
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground and asks the web view's page to resolve
			// the address. The loop there ends only once VariablesSession.direction is non-null.
			if (VariablesSession.webView != null) {
				VariablesSession.webView.loadUrl("javascript:resolveDirection()");
			}
		}

		@Override
		protected void onPostExecute(Double result) {
			// Keeps the text before the first hyphen and appends a hyphen, so "Calle 10 - Centro"
			// becomes "Calle 10 -". The trimmed value is written back to the shared field, so
			// later readers see it as well.
			VariablesSession.direction = VariablesSession.direction
					.split("-")[0] + "-";
			editTextOrigen.setText(VariablesSession.direction);
		}
	}
}
