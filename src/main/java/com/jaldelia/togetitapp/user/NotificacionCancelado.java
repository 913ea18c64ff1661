/*
 * Tells the user that the requested service cannot be attended. onCreate stops position sending,
 * asks the web view's page to finalize the service and clears VariablesSession.servicio. It
 * restores the request controls on the main screen and hides its service panel. It then shows a
 * modal dialog that closes this activity on OK.
 */
package com.jaldelia.togetitapp.user;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.jaldelia.togetitapp.user.support.VariablesSession;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificacionCancelado extends Activity {

	JSONObject jsonObject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Turned off before parsing, so it takes effect even if the extra cannot be read.
		VariablesSession.sendPosition = false;
		super.onCreate(savedInstanceState);

		if (VariablesSession.webView != null) {
			VariablesSession.webView.loadUrl("javascript:finalizeService()");
		}
		
		Log.e("create", "create reasignando");

		try {
			jsonObject = new JSONObject(getIntent().getExtras().getString(
					"json"));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(jsonObject.getString("tipo"))
					.setCancelable(false)
					.setPositiveButton("ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}
					});

			// This reset does not depend on the object's length, unlike the other notification
			// screens, and needs nothing from the payload beyond "tipo".
			VariablesSession.servicio = null;

			VariablesSession.imageViewLogo.setVisibility(View.VISIBLE);
			VariablesSession.spinnerServicios.setVisibility(View.VISIBLE);
			VariablesSession.buttonSolicitar.setVisibility(View.VISIBLE);
			VariablesSession.layout.setVisibility(View.INVISIBLE);

			builder.setMessage("En este momento no podemos atender su servicio, por favor intente mas tarde.");

			AlertDialog dialog = builder.show();

			// Recolors the dialog's platform title divider and OK button when the lookups find
			// them.
			int dividerId = getResources().getIdentifier(
					"titleDivider", "id", "android");
			View divider = dialog.findViewById(dividerId);
			if (divider != null)
				divider.setBackgroundColor(getResources()
						.getColor(
								R.color.orange));

			Button positiveButton = dialog
					.getButton(DialogInterface.BUTTON_POSITIVE);
			if (positiveButton != null) {
				positiveButton.setBackgroundColor(getResources().getColor(
						R.color.green));
				positiveButton.setTextColor(getResources().getColor(
						android.R.color.white));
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
}
