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
 * Shown when the technician arrives at the service location. It marks the arrival in the service
 * panel.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificacionLlegada extends Activity {

	JSONObject jsonObject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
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

			VariablesSession.editTextesstado.setText("Estado: Tecnico en sitio");

			builder.setMessage("El tecnico ha llegado a su ubicacion.");

			AlertDialog dialog = builder.show();

			int dividerId = getResources().getIdentifier("titleDivider", "id",
					"android");
			View divider = dialog.findViewById(dividerId);
			if (divider != null)
				divider.setBackgroundColor(getResources().getColor(
						R.color.orange));

			Button c = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (c != null) {
				c.setBackgroundColor(getResources().getColor(R.color.green));
				c.setTextColor(getResources().getColor(android.R.color.white));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
