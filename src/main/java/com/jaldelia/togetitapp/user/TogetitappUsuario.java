/*
 * Runs the user's main screen: a map page in a WebView, a spinner of service types to request, and
 * a panel describing the user's current assigned service. Views and shared state live in static
 * fields of VariablesSession, so listeners, the JavaScript bridge and other screens act on the
 * same widgets and values. Creation starts the location service, loads the service types in the
 * background through MyAsyncTask, and fills the service panel through loadServicios. A pending
 * notification left in VariablesSession.notificationJson is turned into its notification screen
 * and then cleared. The options menu reads the stored login flag and lets the user log in or out.
 */
package com.jaldelia.togetitapp.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.jaldelia.togetitapp.user.beans.ItemServicioAdapter;
import com.jaldelia.togetitapp.user.beans.ListenerCancelButton;
import com.jaldelia.togetitapp.user.beans.MyJavascriptDirection;
import com.jaldelia.togetitapp.user.beans.OnCallListener;
import com.jaldelia.togetitapp.user.services.LocationService;
import com.jaldelia.togetitapp.user.support.Httpsender;
import com.jaldelia.togetitapp.user.support.NetworkUtil;
import com.jaldelia.togetitapp.user.support.StoreageConfigFile;
import com.jaldelia.togetitapp.user.support.VariablesSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class TogetitappUsuario extends Activity {
	/**
	 * Both are set in onCreateOptionsMenu and read in onMenuItemSelected; in that method the
	 * parameter named item hides this field.
	 */
	MenuItem item, itemPerfil;
	/**
	 * Built in onCreate and shared by solicitar and the action-1 background task, which show and
	 * dismiss it.
	 */
	private ProgressDialog dialog;

	/**
	 * Runs after every resume, so the location service stopped in onPause is started again and any
	 * notification that arrived while the screen was hidden is shown.
	 */
	@Override
	protected void onPostResume() {

		super.onPostResume();

		// The running-service check keeps startService from being sent again to a service that is
		// already running.
		if (!isMyServiceRunning(LocationService.class)) {
			Intent mServiceIntent = new Intent(this, LocationService.class);
			startService(mServiceIntent);
		}

		if (VariablesSession.notificationJson != null) {
			printNotifications(VariablesSession.notificationJson);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The dialog is built before super.onCreate; it is only shown later, by solicitar or the
		// action-1 task.
		dialog = new ProgressDialog(this);
		dialog.setMessage("Cargando ...");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_togetitapp_usuario);

		NetworkUtil.getConnectivityStatus(TogetitappUsuario.this);
		// Kept static so code outside this activity can drive the map; onBackPressed sets it back
		// to null.
		VariablesSession.webView = findViewById(R.id.mymap);
		VariablesSession.webView.loadUrl("file:///android_asset/map.html");
		VariablesSession.webView.setWebViewClient(new WebViewClient() {

			// Once the map page has loaded, the car marker is moved to the last known position.
			// For example, latitude 4.6 and longitude -74.08 give the URL
			// javascript:moveCar(4.6,-74.08). No call is made when there is no location yet or the
			// latitude is exactly 0.
			public void onPageFinished(WebView view, String url) {

				if (VariablesSession.location != null && VariablesSession.location.getLatitude() != 0) {
					String centerURL = "javascript:moveCar(" + VariablesSession.location.getLatitude() + ","
							+ VariablesSession.location.getLongitude() + ")";
					if (VariablesSession.webView != null) {
						VariablesSession.webView.loadUrl(centerURL);
					}
				}

				super.onPageFinished(view, url);
			}

		});

		// Page scripts reach MyJavascriptDirection through a global object named Android.
		VariablesSession.webView.addJavascriptInterface(new MyJavascriptDirection(), "Android");
		VariablesSession.webView.getSettings().setJavaScriptEnabled(true);
		// Other code reads this static context, among them ItemServicioAdapter and the toast in
		// solicitar; onDestroy clears it.
		VariablesSession.context = this;
		if (!isMyServiceRunning(LocationService.class)) {
			Intent mServiceIntent = new Intent(this, LocationService.class);
			startService(mServiceIntent);
		}
		// The same lookups are repeated in onResume so the statics point at this screen's views.
		VariablesSession.layout = findViewById(R.id.relativeLayout_servicio);
		VariablesSession.textViewServicio = findViewById(R.id.textView_servicio);
		VariablesSession.buttonCancelar = findViewById(R.id.button_cancelar);

		VariablesSession.imageViewLogo = findViewById(R.id.imageView_img_metodo);
		VariablesSession.spinnerServicios = findViewById(R.id.spinner_servicios);
		VariablesSession.buttonSolicitar = findViewById(R.id.button_SolicitarServicio);

		VariablesSession.textViewTecnico = findViewById(R.id.textView_tecnico);
		VariablesSession.textViewFecha = findViewById(R.id.textView_fecha);
		VariablesSession.textViewOrigen = findViewById(R.id.textView_origen);
		VariablesSession.textViewDestino = findViewById(R.id.textView_destino);
		VariablesSession.textViewTelefono = findViewById(R.id.textView_telefono);
		VariablesSession.textViewEstado = findViewById(R.id.textView_estado);
		VariablesSession.imageViewFoto = findViewById(R.id.ImageView01);
		String[] myTaskParams = { "1" };
		MyAsyncTask myAsyncTask = new MyAsyncTask();
		// Set before execute so onPreExecute shows the loading dialog.
		myAsyncTask.accion = 1;
		myAsyncTask.execute(myTaskParams);
		// Runs on the calling thread while the type list is still loading in the background.
		loadServicios();

		if (VariablesSession.notificationJson != null) {
			printNotifications(VariablesSession.notificationJson);
		}
	}

	/**
	 * Chooses a notification screen from the integer "sms" code. Codes 1 and 7 pass the inner
	 * "json" string; codes 3, 4, 6, 10 and 15 pass the whole object; codes 5, 11 and 12 pass no
	 * extra. Other codes open nothing. NO_HISTORY keeps each notification screen off the back
	 * stack once the user leaves it.
	 */
	public void printNotifications(JSONObject jsonObject) {

		try {

			switch (jsonObject.getInt("sms")) {
			case 1:
				// aceptadoMessage
				Intent intentNueva = new Intent(this, NotificacionAceptado.class);
				intentNueva.putExtra("json", jsonObject.getString("json"));
				intentNueva.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentNueva.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

				startActivity(intentNueva);
				
				break;

			case 3:
				// startService
				Intent intentIniciado = new Intent(this, NotificacionServicioIniciado.class);
				intentIniciado.putExtra("json", jsonObject.toString());
				intentIniciado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentIniciado.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

				startActivity(intentIniciado);

				break;
			case 4:
				Intent intentFallido = new Intent(this, NotificacionFallido.class);
				intentFallido.putExtra("json", jsonObject.toString());
				intentFallido.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentFallido.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

				startActivity(intentFallido);
				break;
			case 5:
				// endService
				Intent intentTerminado = new Intent(this, NotificacionTerminado.class);
				intentTerminado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentTerminado.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intentTerminado);
				break;
			case 6:
				Intent intentCancelado = new Intent(this, NotificacionCancelado.class);
				intentCancelado.putExtra("json", jsonObject.toString());
				intentCancelado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentCancelado.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intentCancelado);
				break;
			case 7:
				// cambioTecnico
				Intent intentCambioTecnico = new Intent(this, NotificacionCambioTecnico.class);
				intentCambioTecnico.putExtra("json", jsonObject.getString("json"));
				intentCambioTecnico.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentCambioTecnico.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intentCambioTecnico);
				break;
			case 10:
				Intent intentPago = new Intent(this, NotificacionPago.class);
				intentPago.putExtra("json", jsonObject.toString());
				intentPago.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentPago.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intentPago);
				break;
			case 11:
				Intent intentPagoRealizado = new Intent(this, NotificacionPagoAceptado.class);
				intentPagoRealizado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentPagoRealizado.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intentPagoRealizado);
				break;
			case 12:
				Intent intentPagoRechazado = new Intent(this, NotificacionPagoRechazado.class);
				intentPagoRechazado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentPagoRechazado.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intentPagoRechazado);

				break;
			case 15:
				Intent intentNotificacionLlegada = new Intent(this, NotificacionLlegada.class);
				intentNotificacionLlegada.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentNotificacionLlegada.putExtra("json", jsonObject.toString());
				intentNotificacionLlegada.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intentNotificacionLlegada);

				break;

			default:
				break;
			}

		} catch (Exception e) {

		}
		// This line runs after the try block even when it failed, for example on a missing "sms"
		// key. So a stored notification is handled once and never repeated.
		VariablesSession.notificationJson = null;
	}

	/**
	 * Fetches the user's assigned service as a JSON object and stores it in
	 * VariablesSession.servicio. An empty object means there is no service: the request widgets
	 * are shown and the panel is hidden. Otherwise the request widgets are hidden and the panel is
	 * filled. Each label falls back to its bare prefix when its key is missing.
	 */
	public void loadServicios() {

		try {
			Httpsender httpsender = new Httpsender();

			String arrayString = httpsender.serviciosAsignados();

			JSONObject jsonObject = new JSONObject(arrayString);

			VariablesSession.servicio = jsonObject;

			if (jsonObject.length() > 0) {

				VariablesSession.imageViewLogo.setVisibility(View.INVISIBLE);
				VariablesSession.spinnerServicios.setVisibility(View.INVISIBLE);
				VariablesSession.buttonSolicitar.setVisibility(View.INVISIBLE);

				String servicio = "Pendiente";

				if (jsonObject.has("tipo")) {
					VariablesSession.textViewServicio.setText("Servicio: " + jsonObject.getString("tipo"));
				} else {
					VariablesSession.textViewServicio.setText("Servicio: ");
				}

				if (jsonObject.has("tecnico")) {
					VariablesSession.textViewTecnico.setText("Técnico: " + jsonObject.getString("tecnico"));
				} else {
					VariablesSession.textViewTecnico.setText("Técnico: ");
				}

				if (jsonObject.has("fecha")) {
					VariablesSession.textViewFecha.setText("Fecha: " + jsonObject.getString("fecha"));
				} else {
					VariablesSession.textViewFecha.setText("Fecha: ");
				}

				if (jsonObject.has("origen")) {
					VariablesSession.textViewOrigen.setText("Origen: " + jsonObject.getString("origen"));
				} else {
					VariablesSession.textViewOrigen.setText("Origen: ");
				}

				if (jsonObject.has("destino")) {
					VariablesSession.textViewDestino.setText("Destino: " + jsonObject.getString("destino"));
				} else {
					VariablesSession.textViewDestino.setText("Destino: ");
				}

				if (jsonObject.has("celular")) {
					VariablesSession.textViewTelefono.setText("Celular:" + jsonObject.getString("celular"));
				} else {
					VariablesSession.textViewTelefono.setText("Celular:");
				}

				// A missing "celular" gives the call listener an empty number, as the label above.
				String celString = jsonObject.optString("celular");
				VariablesSession.textViewTelefono.setOnClickListener(new OnCallListener(celString));

				// Maps estado to the status text: 4 gives "Pendiente", 13 "Pendiente de pago", 14
				// "Pagado en espera de asignacion", 5 or 23 "Ejecucion", 16 "Validando pago". Any
				// other code keeps the default "Pendiente". A missing estado throws JSONException,
				// which skips the rest, so the panel is not made visible.
				if (jsonObject.getInt("estado") == 4) {
					servicio = "Pendiente";
				} else if (jsonObject.getInt("estado") == 13) {

					servicio = "Pendiente de pago";

				} else if (jsonObject.getInt("estado") == 14) {

					servicio = "Pagado en espera de asignacion";

				} else if (jsonObject.getInt("estado") == 5 || jsonObject.getInt("estado") == 23) {

					servicio = "Ejecucion";
					// This is the only place in this class that turns sendPosition on; nothing
					// here turns it off.
					VariablesSession.sendPosition = true;
				} else if (jsonObject.getInt("estado") == 16) {

					servicio = "Validando pago";
				}

				VariablesSession.textViewEstado.setText("Estado: " + servicio);

				if (jsonObject.has("img")) {
					// Action "2" downloads the photo at this URL in the background and shows it in
					// imageViewFoto.
					String[] myTaskParams = { "2", jsonObject.getString("img") };
					new MyAsyncTask().execute(myTaskParams);

				}

				// Set up only while a service exists, since the cancel button sits inside the
				// panel made visible next.
				VariablesSession.buttonCancelar.setOnClickListener(new ListenerCancelButton());
				VariablesSession.layout.setVisibility(View.VISIBLE);

				// The payment screen opens each time this method sees estado 13. onCreate and
				// onResume both call it, so it can open on each return to this screen.
				if (jsonObject.getInt("estado") == 13) {

					// notificacionPendiente
					Intent intentPago = new Intent(this, NotificacionPago.class);
					intentPago.putExtra("json", jsonObject.toString());
					intentPago.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentPago.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intentPago);

				}

			} else {
				VariablesSession.imageViewLogo.setVisibility(View.VISIBLE);
				VariablesSession.spinnerServicios.setVisibility(View.VISIBLE);
				VariablesSession.buttonSolicitar.setVisibility(View.VISIBLE);
				VariablesSession.layout.setVisibility(View.INVISIBLE);
			}

		} catch (JSONException e) {

			e.printStackTrace();
			Log.e("eror llamado: ", "error: " + e.getMessage());
		}

	}

	/**
	 * Each spinner item's toString is parsed as JSON, and its "id" becomes the service type to
	 * request. Users who are not logged in are sent to Login instead of the service form. An empty
	 * list means the types never loaded, and the user is told a connection is needed.
	 */
	public void solicitar(View view) {
		
		dialog.show();

		try {

			if (VariablesSession.spinnerServicios != null && VariablesSession.spinnerServicios.getAdapter().getCount() > 0) {
				String text = VariablesSession.spinnerServicios.getSelectedItem().toString();
				JSONObject jsonObject = new JSONObject(text);
				VariablesSession.idTipoServicio = jsonObject.getInt("id");
				if (VariablesSession.login == 1) {

					startActivity(new Intent(this, FormularioDeServicio.class));
				} else {

					startActivity(new Intent(this, Login.class));

				}
			} else {
				Toast toast = Toast.makeText(VariablesSession.context, "La aplicacion requiere conexion de internet", Toast.LENGTH_LONG);
				toast.show();
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		// The dialog is shown and dismissed in the same synchronous call.
		dialog.dismiss();

	}

	/**
	 * Sends the user to the home screen instead of finishing this activity, and drops the static
	 * map reference.
	 */
	@Override
	public void onBackPressed() {

		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startMain);
		VariablesSession.webView = null;

	}

	@Override
	protected void onResume() {

		VariablesSession.context = this;
		// This runs before the view lookups below, so it updates the views stored by onCreate or
		// by the previous resume.
		loadServicios();
		super.onResume();
		if (!isMyServiceRunning(LocationService.class)) {
			Intent mServiceIntent = new Intent(this, LocationService.class);
			startService(mServiceIntent);
		}

		VariablesSession.layout = findViewById(R.id.relativeLayout_servicio);
		VariablesSession.textViewServicio = findViewById(R.id.textView_servicio);
		VariablesSession.buttonCancelar = findViewById(R.id.button_cancelar);
		VariablesSession.imageViewLogo = findViewById(R.id.imageView_img_metodo);
		VariablesSession.spinnerServicios = findViewById(R.id.spinner_servicios);
		VariablesSession.buttonSolicitar = findViewById(R.id.button_SolicitarServicio);

		VariablesSession.textViewTecnico = findViewById(R.id.textView_tecnico);
		VariablesSession.textViewFecha = findViewById(R.id.textView_fecha);
		VariablesSession.textViewOrigen = findViewById(R.id.textView_origen);
		VariablesSession.textViewDestino = findViewById(R.id.textView_destino);
		VariablesSession.textViewTelefono = findViewById(R.id.textView_telefono);
		VariablesSession.textViewEstado = findViewById(R.id.textView_estado);
		VariablesSession.imageViewFoto = findViewById(R.id.ImageView01);

	}

	/**
	 * The location service only runs while this screen is in the foreground; onPostResume starts
	 * it again.
	 */
	@Override
	protected void onPause() {

		super.onPause();
		if (isMyServiceRunning(LocationService.class)) {
			Intent mServiceIntent = new Intent(this, LocationService.class);
			stopService(mServiceIntent);
		}

	}

	@Override
	protected void onDestroy() {

		VariablesSession.context = null;
		super.onDestroy();
		if (isMyServiceRunning(LocationService.class)) {
			Intent mServiceIntent = new Intent(this, LocationService.class);
			stopService(mServiceIntent);
		}

	}

	/**
	 * The "on" file holds the login flag. A numeric value is parsed into VariablesSession.login,
	 * and any value other than null, "0" or "{}" then forces login to 1. For example, "0" gives
	 * login 0, the title "Iniciar sesión" and a disabled profile item; "{}" skips parsing and
	 * gives the same logged-out state.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.togetitapp_usuario, menu);

		String on = StoreageConfigFile.readFile(getApplicationContext(), "on");
		if (on != null && !on.equals("{}")) {
			VariablesSession.login = Integer.parseInt(on);
		}
		item = menu.findItem(R.id.action_logout);
		itemPerfil = menu.findItem(R.id.item_perfil);
		if (on != null && !on.equals("0") && !on.equals("{}")) {
			item.setTitle("Salida segura");
			VariablesSession.login = 1;
			itemPerfil.setEnabled(true);
		} else {
			item.setTitle("Iniciar sesión");
			VariablesSession.login = 0;
			itemPerfil.setEnabled(false);
		}

		return true;
	}

	/**
	 * The logout item does two jobs: with login 0 it opens Login, otherwise it logs out. Logging
	 * out writes "0" to "on" and "{}" to "key", retitles the item and puts the screen back in
	 * request mode.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item_perfil:

			startActivity(new Intent(this, Perfil.class));

			break;

		case R.id.action_logout:

			if (VariablesSession.login == 0) {
				startActivity(new Intent(this, Login.class));
			} else {
				// guardar file

				VariablesSession.login = 0;
				StoreageConfigFile.writefile("0", getApplicationContext(), "on");
				// item here is the selected menu item, which in this branch is always
				// action_logout.
				item.setTitle("Iniciar sesión");
				itemPerfil.setEnabled(false);
				StoreageConfigFile.writefile("{}", getApplicationContext(), "key");

				ImageView imageViewLogo = findViewById(R.id.imageView_img_metodo);
				Spinner spinnerServicios = findViewById(R.id.spinner_servicios);
				Button buttonSolicitar = findViewById(R.id.button_SolicitarServicio);

				imageViewLogo.setVisibility(View.VISIBLE);
				spinnerServicios.setVisibility(View.VISIBLE);
				buttonSolicitar.setVisibility(View.VISIBLE);

				ScrollView layoutServicio = findViewById(R.id.relativeLayout_servicio);
				layoutServicio.setVisibility(View.INVISIBLE);
			}

			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Compares class names against every running service the system reports.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {

		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

			if (serviceClass.getName().equals(service.service.getClassName())) {

				return true;

			}

		}

		return false;

	}

	/**
	 * Runs one of two jobs, chosen by params[0]: "1" loads the service types for the spinner and
	 * "2" downloads the photo at params[1]. Results are kept in fields for onPostExecute, and the
	 * Double result is always null.
	 */
	private class MyAsyncTask extends AsyncTask<String, Integer, Double> {

		JSONArray arrayServicios = new JSONArray();
		int accion = 0;
		Bitmap bmp;

		@Override
		protected Double doInBackground(String... params) {

			try {

				// accion is set again here from the parameter, but onPreExecute has already read
				// the value the caller gave it.
				accion = Integer.parseInt(params[0]);

				switch (accion) {
				case 1:

					Httpsender httpsender = new Httpsender();
					String json = httpsender.loadServiciosUser();
					Log.e("arrayServicios.: ", "arrayServicios: " + arrayServicios);
					// If the reply fails to parse, arrayServicios stays the empty array from its
					// initializer. The spinner then gets an empty adapter, and solicitar shows its
					// connection message.
					arrayServicios = new JSONArray(json);

					break;
				case 2:

					String img_url = params[1];

					try {
						
						URL url = new URL(img_url);
						InputStream in = url.openConnection().getInputStream();
						// bmp stays null when the download fails or the data cannot be decoded,
						// and onPostExecute then leaves the image unchanged.
						bmp = BitmapFactory.decodeStream(in);
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					break;

				default:
					break;
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			} catch (JSONException e) {

				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {

			// The image task never sets accion before execute, so it runs without the dialog.
			if (accion == 1) {

				dialog.show();
			}

		}

		protected void onPostExecute(Double result) {

			// Runs on the UI thread, so the spinner and image views can be changed here.
			if (accion == 1) {
				Spinner spinnerServicios = findViewById(R.id.spinner_servicios);
				ItemServicioAdapter itemServicioAdapter = new ItemServicioAdapter(VariablesSession.context,
						arrayServicios);
				
						
				spinnerServicios.setAdapter(itemServicioAdapter);

				dialog.dismiss();

			}

			if (accion == 2) {

				int width = 120;
				int height = 150;

				if (bmp != null) {
					// The photo is stretched to exactly 120 by 150 pixels with filtering, whatever
					// its original aspect ratio.
					Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, width, height, true);
					VariablesSession.imageViewFoto.setImageBitmap(scaledBmp);
				}

			}

		}

	}

}
