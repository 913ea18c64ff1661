/*
 * Click listener bound to one phone number, given when it is built.
 */
package com.jaldelia.togetitapp.user.beans;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the dialer with the technician's number.
 */
public class OnCallListener implements View.OnClickListener {
	String celular;

	public OnCallListener(String celular) {
		this.celular = celular;
	}

	@Override
	public void onClick(View v) {
		// ACTION_DIAL only fills in the dialer; the user still places the call.
		v.getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + celular)));
	}
}
