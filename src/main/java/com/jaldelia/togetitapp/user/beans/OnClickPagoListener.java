/*
 * Handles a dialog button by finishing the activity held in VariablesSession.context and then
 * starting PSEpayment from that same activity.
 */
package com.jaldelia.togetitapp.user.beans;

import android.content.DialogInterface;
import android.content.Intent;

import com.jaldelia.togetitapp.user.PSEpayment;
import com.jaldelia.togetitapp.user.support.VariablesSession;

public class OnClickPagoListener implements DialogInterface.OnClickListener{

	@Override
	public void onClick(DialogInterface dialog, int which) {
		VariablesSession.context.finish();
		VariablesSession.context.startActivity(new Intent(VariablesSession.context, PSEpayment.class));
	}

}
