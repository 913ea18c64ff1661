/*
 * Asks the user, in a yes/no dialog that cannot be dismissed by back or outside touch, whether to
 * cancel the service, and handles the answer. The dialog is built on the shared activity in
 * VariablesSession.context. On "Si" it calls Httpsender.cancelarServicio. Only when the reply is
 * exactly "[]" does it show the logo, spinner and request button held in VariablesSession and hide
 * the shared layout. After the dialog is shown it recolours the title divider and both buttons.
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

@SuppressLint("NewApi")
public class ListenerCancelButton implements View.OnClickListener{

	@Override
	public void onClick(View v) {
		Log.e("Cancelar servicio", "Error click click ==============");
		// VariablesSession.context must hold a live activity before any click, because the builder
		// and every resource lookup below read it.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VariablesSession.context);
		alertDialogBuilder.setTitle("Cancelacion");
		alertDialogBuilder.setMessage("Desea cancelar el servicio ?")
		.setCancelable(false)
		.setPositiveButton("Si",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				Httpsender httpsender = new Httpsender();
				String eliminado = httpsender.cancelarServicio();
				// Only an exact "[]" reply counts as cancelled; any other text leaves every view
				// as it was and keeps the dialog's caller on the same screen.
				if(eliminado.equals("[]")){
					VariablesSession.imageViewLogo.setVisibility(View.VISIBLE);
					VariablesSession.spinnerServicios.setVisibility(View.VISIBLE);
					VariablesSession.buttonSolicitar.setVisibility(View.VISIBLE);
					VariablesSession.layout.setVisibility(View.INVISIBLE);
				}
			}
		})
		.setNegativeButton("No", null);

		// The buttons and divider exist only after show(), so all styling must come after this
		// call.
		AlertDialog dialog = alertDialogBuilder.show();
		// The platform's "titleDivider" id is found by name at runtime and may not exist, which is
		// why the divider and each button are null-checked.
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
