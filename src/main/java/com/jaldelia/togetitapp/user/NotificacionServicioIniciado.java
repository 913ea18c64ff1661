/*
 * Turns VariablesSession.sendPosition on, then hands off to the static mostrar, which
 * NotificacionLlegada also uses. mostrar reads the launching intent's "json" extra for the dialog
 * title. It writes the given estado into the shared VariablesSession.textViewEstado and shows a
 * non-cancelable dialog whose ok finishes the calling activity. Last, it recolours the title
 * divider and the ok button.
 */
package com.jaldelia.togetitapp.user;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jaldelia.togetitapp.user.support.VariablesSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown when the technician starts the service. It marks the service as running in the service
 * panel and turns position sending on.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificacionServicioIniciado extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VariablesSession.sendPosition = true;
		super.onCreate(savedInstanceState);
		mostrar(this, "Estado: Ejecucion", "El tecnico ha iniciado su servicio.");
	}

	/**
	 * Shows the state in the service panel and a dialog titled with the "tipo" of the "json"
	 * extra, whose ok closes the screen.
	 */
	static void mostrar(final Activity activity, String estado, String mensaje) {
		try {
			// Requires the launching intent to carry extras with a "json" string. Invalid JSON or
			// a missing "tipo" jumps to the catch before the label is set, so the label keeps its
			// old text and no dialog appears.
			JSONObject jsonObject = new JSONObject(activity.getIntent().getExtras().getString(
					"json"));

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(jsonObject.getString("tipo"))
					.setCancelable(false)
					.setPositiveButton("ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					});

			VariablesSession.textViewEstado.setText(estado);

			builder.setMessage(mensaje);

			// show() creates the dialog's views, so the divider and button lookups below must come
			// after it.
			AlertDialog dialog = builder.show();

			int dividerId = activity.getResources().getIdentifier("titleDivider", "id",
					"android");
			View divider = dialog.findViewById(dividerId);
			// When the platform has no view named "titleDivider", the lookup gives null and only
			// the tint is skipped.
			if (divider != null)
				divider.setBackgroundColor(activity.getResources().getColor(
						R.color.orange));

			Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (positiveButton != null) {
				positiveButton.setBackgroundColor(activity.getResources().getColor(R.color.green));
				positiveButton.setTextColor(activity.getResources().getColor(android.R.color.white));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
