/*
 * Works only on VariablesSession's shared fields and views, which the main screen must have set
 * before this screen opens. After reverting them it shows a non-cancelable closing dialog whose ok
 * finishes this activity, styled like the one in NotificacionServicioIniciado.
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

/**
 * Shown when the service has ended. It stops position sending, clears the technician from the map
 * and the current service, and shows the request controls again.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificacionTerminado extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VariablesSession.sendPosition = false;
		super.onCreate(savedInstanceState);

		// The web view is the only shared view checked for null; with no map loaded, the
		// finalizeService() call is skipped.
		if (VariablesSession.webView != null) {
			VariablesSession.webView.loadUrl("javascript:finalizeService()");
		}

		VariablesSession.servicio = null;
		// Logo, spinner and request button visible with the service panel invisible is the same
		// state AppTest.requestControlsShown checks for.
		VariablesSession.imageViewLogo.setVisibility(View.VISIBLE);
		VariablesSession.spinnerServicios.setVisibility(View.VISIBLE);
		VariablesSession.buttonSolicitar.setVisibility(View.VISIBLE);
		VariablesSession.layout.setVisibility(View.INVISIBLE);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Servicio terminado")
				.setCancelable(false)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.setMessage("Su servicio ha terminado, gracias por usar nuestros servicios.");

		// Styling waits for show(), which creates the divider and ok button the lookups below
		// need.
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
	}
}
