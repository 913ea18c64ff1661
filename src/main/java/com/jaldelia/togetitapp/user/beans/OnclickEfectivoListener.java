/*
 * Handles a dialog button by reading the current service id from VariablesSession.servicio. It
 * then asks, in a yes/no dialog that cannot be dismissed by back or outside touch, whether to pay
 * on delivery. On "Si" it sends that id to Httpsender.contraEntrega and logs the reply. Only for
 * exactly "{}" does it restore the request controls, hide the shared layout and finish the session
 * activity. The dialog's divider and buttons are recoloured after it is shown.
 */
package com.jaldelia.togetitapp.user.beans;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.jaldelia.togetitapp.user.R;
import com.jaldelia.togetitapp.user.support.Httpsender;
import com.jaldelia.togetitapp.user.support.VariablesSession;

import org.json.JSONException;

public class OnclickEfectivoListener implements DialogInterface.OnClickListener{
	/**
	 * Holds the id read at the latest click. It stays 0 until a read succeeds and keeps its
	 * earlier value when a later read fails.
	 */
	int id = 0;
	@SuppressLint("NewApi")
	@Override
	public void onClick(DialogInterface dialogInterface,int which) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VariablesSession.context);
		try {
			 // On JSONException the dialog is still shown, so confirming sends whatever the field
			 // already holds, which is 0 after a first failed read.
			 id = VariablesSession.servicio.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		alertDialogBuilder.setTitle("Confirmación pago");
		alertDialogBuilder.setMessage("Desea pagar contraentrega ?")
		.setCancelable(false)
		.setPositiveButton("Si",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				Httpsender httpsender = new Httpsender();
				// The inner parameter named id shadows the field, so the field is reached through
				// OnclickEfectivoListener.this; for example, an id of 57 is sent as the string
				// "57".
				String respuesta = httpsender.contraEntrega(""+OnclickEfectivoListener.this.id);
				Log.e("efectivo: ", "efectivo: "+respuesta+" ===============");
				// Success is an exact "{}" reply; anything else keeps the activity open and the
				// views unchanged.
				if(respuesta.equals("{}")){
					VariablesSession.imageViewLogo.setVisibility(View.VISIBLE);
					VariablesSession.spinnerServicios.setVisibility(View.VISIBLE);
					VariablesSession.buttonSolicitar.setVisibility(View.VISIBLE);
					VariablesSession.layout.setVisibility(View.INVISIBLE);
					VariablesSession.context.finish();
				}
			}
		})
		.setNegativeButton("No", null);

		// The buttons and divider exist only after show(), so the recolouring follows it.
		AlertDialog dialog = alertDialogBuilder.show();
		int dividerId = VariablesSession.context.getResources().getIdentifier("titleDivider", "id", "android");
		View divider = dialog.findViewById(dividerId);
		if(divider!=null) divider.setBackgroundColor(VariablesSession.context.getResources().getColor(R.color.orange));
		Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if(cancel!=null){
			cancel.setBackgroundColor(VariablesSession.context.getResources().getColor(R.color.red));
			cancel.setTextColor(VariablesSession.context.getResources().getColor(android.R.color.white));
		}
		Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if(confirm!=null){
			confirm.setBackgroundColor(VariablesSession.context.getResources().getColor(R.color.green));
			confirm.setTextColor(VariablesSession.context.getResources().getColor(android.R.color.white));
		}

	}

}
