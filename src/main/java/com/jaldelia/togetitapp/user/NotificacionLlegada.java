/*
 * Sets the panel's estado label and opens the arrival dialog through
 * NotificacionServicioIniciado.mostrar; unlike that screen it leaves VariablesSession.sendPosition
 * as it is, and the dialog's ok finishes this activity.
 */
package com.jaldelia.togetitapp.user;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

/**
 * Shown when the technician arrives at the service location. It marks the arrival in the service
 * panel, with the same dialog as NotificacionServicioIniciado.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificacionLlegada extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotificacionServicioIniciado.mostrar(this, "Estado: Tecnico en sitio",
				"El tecnico ha llegado a su ubicacion.");
	}
}
