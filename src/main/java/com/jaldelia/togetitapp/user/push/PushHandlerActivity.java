/*
 * Has no layout of its own: it only clears the notification, starts the main screen and finishes.
 */
package com.jaldelia.togetitapp.user.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jaldelia.togetitapp.user.TogetitappUsuario;

/**
 * Target of the push notification: clears it and opens the main screen, which acts on the kept
 * payload (VariablesSession.notificationJson).
 */
public class PushHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GcmMessageHandler.cancelNotification(this);
		Intent intent = new Intent(this, TogetitappUsuario.class);
		// NEW_TASK with CLEAR_TOP closes any activities above an existing main screen in its task
		// instead of stacking a new one on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
