/*
 * Handles incoming push intents on an IntentService worker thread. Only regular messages with
 * non-empty extras are acted on. When the app's package owns the top task, it vibrates and plays a
 * bundled sound. Then, if a session activity exists, it opens the screen matching the "sms" code
 * in the "json" extra; otherwise it posts a status-bar notification. When the app is not in front,
 * it posts the notification and stores the parsed json in VariablesSession.notificationJson.
 * Handling ends by releasing the wake lock through GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.jaldelia.togetitapp.user.push;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jaldelia.togetitapp.user.NotificacionAceptado;
import com.jaldelia.togetitapp.user.NotificacionCambioTecnico;
import com.jaldelia.togetitapp.user.NotificacionCancelado;
import com.jaldelia.togetitapp.user.NotificacionFallido;
import com.jaldelia.togetitapp.user.NotificacionLlegada;
import com.jaldelia.togetitapp.user.NotificacionPago;
import com.jaldelia.togetitapp.user.NotificacionPagoAceptado;
import com.jaldelia.togetitapp.user.NotificacionPagoRechazado;
import com.jaldelia.togetitapp.user.NotificacionServicioIniciado;
import com.jaldelia.togetitapp.user.NotificacionTerminado;
import com.jaldelia.togetitapp.user.R;
import com.jaldelia.togetitapp.user.support.VariablesSession;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmMessageHandler extends IntentService {
	/**
	 * Fixed id shared by createNotification and cancelNotification. Together with the app-name tag
	 * it identifies a single notification, so each new post replaces the previous one.
	 */
	public static final int NOTIFICATION_ID = 43700;
	private Handler handler;
	public GcmMessageHandler() {
		super("GcmMessageHandler");
	}
	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		if (!extras.isEmpty()) {
			// Send-error and deleted message types are recognised but do nothing; any other
			// unlisted type also falls through to the wake-lock release.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// App in front: alert with vibration and sound, then show a screen inside the app
				// instead of a status-bar entry.
				if (isRunningInForeground()) {
					Context context = getApplicationContext();
					Vibrator vibrator = (Vibrator) context
							.getSystemService(Context.VIBRATOR_SERVICE);
					// Vibrates for one second. The sound is the raw resource notificacion,
					// addressed by an android.resource URI built from the package name.
					vibrator.vibrate(1000);
					Uri notification = Uri.parse("android.resource://"+ context.getPackageName() + "/" + R.raw.notificacion);
					Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(),notification);
					ringtone.play();
					Log.e("llegada", "llegada push ===============");
					if (extras != null) 
						try {
							// With no session activity set, a status-bar notification is posted
							// instead of launching a screen.
							if (VariablesSession.context == null) {
								createNotification(getApplicationContext(),extras);
								Log.e("notification call", "notification call ===============");
							} else {
							// The "json" extra must parse and hold an integer "sms", otherwise a
							// JSONException skips all launching. Codes 1, 3 to 7, 10, 11, 12 and
							// 15 each open one screen; any other code, such as 2 or 8, does
							// nothing.
							JSONObject obj = new JSONObject(extras.getString("json"));
							Intent goToNotificacionAceptado;
							switch(obj.getInt("sms")){
							case 1: 
								goToNotificacionAceptado = new Intent(this,NotificacionAceptado.class);
								goToNotificacionAceptado.putExtra("json", extras.getString("json"));
								// NEW_TASK is required to start an activity from a Service
								// context. CLEAR_TOP and NO_HISTORY keep these screens from piling
								// up, since a NO_HISTORY activity is dropped from the stack once
								// the user leaves it.
								goToNotificacionAceptado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						                 | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								goToNotificacionAceptado.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								startActivity(goToNotificacionAceptado);
							break;
							case 3:
								Intent goToNotificacionIniciado = new Intent(this,NotificacionServicioIniciado.class);
								goToNotificacionIniciado.putExtra("json", extras.getString("json"));
								goToNotificacionIniciado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						                 | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								goToNotificacionIniciado.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								startActivity(goToNotificacionIniciado);
							break;
							case 4:
								Intent goToNotificacionFallido = new Intent(this,NotificacionFallido.class);
								goToNotificacionFallido.putExtra("json", extras.getString("json"));
								goToNotificacionFallido.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						                 | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								goToNotificacionFallido.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								startActivity(goToNotificacionFallido);
							break;
							case 5:
								// Cases 5, 11 and 12 start their screens without the json extra;
								// the other cases pass the raw json string through.
								Intent goToNotificacionTerminado = new Intent(this,NotificacionTerminado.class);
								goToNotificacionTerminado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						                 | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								goToNotificacionTerminado.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								startActivity(goToNotificacionTerminado);
							break;
							case 6: 
								Intent goToNotificacionCancelada = new Intent(this,NotificacionCancelado.class);
								goToNotificacionCancelada.putExtra("json", extras.getString("json"));
								goToNotificacionCancelada.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						                 | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								goToNotificacionCancelada.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								startActivity(goToNotificacionCancelada);
							break;
							case 7: 
								Intent goToNotificacionCambioTecnico = new Intent(this,NotificacionCambioTecnico.class);
								goToNotificacionCambioTecnico.putExtra("json", extras.getString("json"));
								goToNotificacionCambioTecnico.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						                 | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								goToNotificacionCambioTecnico.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								startActivity(goToNotificacionCambioTecnico);
							break;
							case 10: 
								Intent goToNotificacionPago= new Intent(this,NotificacionPago.class);
								goToNotificacionPago.putExtra("json", extras.getString("json"));
								goToNotificacionPago.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						                 | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								goToNotificacionPago.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								startActivity(goToNotificacionPago);
							break;
							case 11: 
								Intent goToNotificacionPagoAceptado= new Intent(this,NotificacionPagoAceptado.class);
								goToNotificacionPagoAceptado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						                 | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								goToNotificacionPagoAceptado.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								startActivity(goToNotificacionPagoAceptado);
							break;
							case 12:
								Intent goToNotificacionPagoRechazado= new Intent(this,NotificacionPagoRechazado.class);
								goToNotificacionPagoRechazado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						                 | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								goToNotificacionPagoRechazado.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								startActivity(goToNotificacionPagoRechazado);
							break;
							case 15: 
								// Here the extra is added after the flags, which gives the same
								// intent as in the other cases.
								Intent goToNotificacionLlegada= new Intent(this,NotificacionLlegada.class);
								goToNotificacionLlegada.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								                 | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								goToNotificacionLlegada.putExtra("json", extras.getString("json"));
								goToNotificacionLlegada.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								startActivity(goToNotificacionLlegada);
							break;
							}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
				} else {
					// App not in front: notify in the status bar and keep the parsed payload in
					// VariablesSession.notificationJson.
					try {
						createNotification(getApplicationContext(), extras);
						Log.e("on create", "on create ===============");
						// Parsing happens after the notification is posted. A malformed json
						// therefore still leaves the notification up and keeps the previous
						// notificationJson value.
						VariablesSession.notificationJson = new JSONObject(extras.getString("json"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Releases the wake lock that GcmBroadcastReceiver took for this intent; it sits outside
		// the message checks so ignored message types release it too.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Compares, ignoring case, the package of the top activity in the most recent task with this
	 * app's package. It returns false when no task is reported.
	 */
	protected boolean isRunningInForeground() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
		boolean isForeground = false;
		if (!tasks.isEmpty()) {
			String topActivityName = tasks.get(0).topActivity.getPackageName();
			isForeground = topActivityName
					.equalsIgnoreCase(getPackageName());
		}
		return isForeground;
	}

	/**
	 * Builds one notification titled and tickered with the app label. Its text comes from the
	 * "message" extra or a placeholder, and the badge number from "msgcnt" when present; tapping
	 * it opens PushHandlerActivity. For example, msgcnt "3" sets number 3, while a non-numeric
	 * value throws NumberFormatException.
	 */
	public void createNotification(Context context, Bundle extras)
			throws JSONException {
		NotificationManager mNotificationManager;
		NotificationCompat.Builder mBuilder;

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String appName = getAppName(this);
		Intent notificationIntent = new Intent(this, PushHandlerActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every call instead
		// of creating a new one each time.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// DEFAULT_ALL applies the system's default sound, vibration and lights, and the small icon
		// is the application's own icon.
		mBuilder = new NotificationCompat.Builder(context).setDefaults(
				Notification.DEFAULT_ALL).setSmallIcon(
				context.getApplicationInfo().icon).setWhen(
				System.currentTimeMillis()).setContentTitle(appName).setTicker(
				appName).setContentIntent(contentIntent);
		String message = extras.getString("message");
		if (message != null) {
			mBuilder.setContentText(message);
		} else {
			mBuilder.setContentText("<missing message content>");
		}

		String msgcnt = extras.getString("msgcnt");
		if (msgcnt != null) {
			mBuilder.setNumber(Integer.parseInt(msgcnt));
		}

		// Posting under the app-name tag and NOTIFICATION_ID replaces any earlier notification
		// from this class.
		mNotificationManager.notify(appName, NOTIFICATION_ID, mBuilder
				.build());

	}

	/**
	 * Removes the notification that createNotification posted; it must use the same tag and id to
	 * match it.
	 */
	public static void cancelNotification(Context ctx) {
		NotificationManager mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(getAppName(ctx),
				GcmMessageHandler.NOTIFICATION_ID);

	}

	/**
	 * Reads the application label. It is used as the title, ticker and tag, so createNotification
	 * and cancelNotification compute the same tag.
	 */
	private static String getAppName(Context context) {
		CharSequence appName = context.getPackageManager()
				.getApplicationLabel(context.getApplicationInfo());

		return (String) appName;
	}
}
