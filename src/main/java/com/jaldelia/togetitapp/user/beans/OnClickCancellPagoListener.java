/*
 * Handles a dialog button by opening a second yes/no dialog, which back or outside touch cannot
 * dismiss, asking whether to cancel the service. On "Si" it calls Httpsender.cancelarServicio and
 * logs the reply. Only for exactly "[]" does it restore the request controls in VariablesSession,
 * hide the shared layout and finish the activity held in VariablesSession.context. The new
 * dialog's divider and buttons are recoloured after it is shown.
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

public class OnClickCancellPagoListener implements DialogInterface.OnClickListener{

	@SuppressLint("NewApi")
	@Override
	public void onClick(DialogInterface dialogInterface,int which) {
		// The clicked dialogInterface and which are not used; the new dialog is built on the
		// session activity instead.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VariablesSession.context);
		alertDialogBuilder.setTitle("Cancelacion");
		alertDialogBuilder.setMessage("Desea cancelar el servicio ?")
		.setCancelable(false)
		.setPositiveButton("Si",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				Httpsender httpsender = new Httpsender();
				String eliminado = httpsender.cancelarServicio();
				Log.e("eliminado: ", "eliminado: "+eliminado+"===============");
				// Any reply other than "[]" leaves the activity open and the views untouched.
				if(eliminado.equals("[]")){
					VariablesSession.imageViewLogo.setVisibility(View.VISIBLE);
					VariablesSession.spinnerServicios.setVisibility(View.VISIBLE);
					VariablesSession.buttonSolicitar.setVisibility(View.VISIBLE);
					VariablesSession.layout.setVisibility(View.INVISIBLE);
					// Unlike ListenerCancelButton, this path also closes the session activity,
					// after the view changes have been applied to it.
					VariablesSession.context.finish();
				}
			}
		})
		.setNegativeButton("No", null);

		// Styling must follow show(), since the divider and buttons are created then; each lookup
		// may give null and is checked.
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
