/*
 * Handles each incoming cloud message on a worker thread. It first rebroadcasts the raw message
 * text under the ar.com.garveto.broadcastagps action. It then checks the message type, and for a
 * data message waits about two and a half seconds before calling sendNotification.
 * sendNotification parses the text as JSON and shows a notification only when its tipo field
 * equals invitacion, ignoring case. The intent goes to GcmBroadcastReceiver.completeWakefulIntent
 * at the end of every call.
 */
package ar.com.garveto.emobi;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	Context context;
	Intent intentGcm2Gps;

	NotificationCompat.Builder builder;
	public static final String TAG = "GcmIntentService";
	private NotificationManager mNotificationManager;
	Intent intentagps;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();
		String msg = intent.getStringExtra("message");
		intentagps = new Intent("ar.com.garveto.broadcastagps");
		intentagps.putExtra("message", msg);
		intentagps.putExtra("counter", "counter2");
		// Sent before any type check, so every intent is rebroadcast, error and deleted notices
		// included; only receivers holding the C2D_MESSAGE permission get it, and msg is null when
		// the extra is absent.
		sendBroadcast(intentagps, Manifest.permission.C2D_MESSAGE);

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification("Deleted messages on server: "
						+ extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// Five passes of 500 ms, about 2.5 seconds in all; an interruption is swallowed
				// and the loop goes on.
				for (int i = 0; i < 5; i++) {
					Log.i(TAG, "Working... " + (i + 1) + "/5 @ "
							+ SystemClock.elapsedRealtime());
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}

				sendNotification(msg);

			}
		}

		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String msg) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent myintent = new Intent(this, Main.class);
		try {
			myintent.putExtra("message", msg);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
			// extras, so tapping opens Main with the newest message.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					myintent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Text that is not JSON or has no tipo field throws JSONException, caught below, and
			// no notification is shown.
			JSONObject mensajegcm = new JSONObject(msg);
			String tipo = mensajegcm.getString("tipo");
			Log.d("GCM", "sendNotification TIPO: " + tipo);
			if (tipo.compareToIgnoreCase("invitacion")==0) {
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
						this)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(
								"Invitación de "
										+ mensajegcm
												.getString("cuentaRemitenteInvitacion")
										+ " "
										+ mensajegcm
												.getString("nombreRemitenteInvitacion")
										+ " para unirse a flota")
						.setStyle(
								new NotificationCompat.BigTextStyle()
										.bigText("Invitación para unirse a flota"))
						.setContentText("Invitación para unirse a flota");

				mBuilder.setContentIntent(contentIntent);
				// The first value is the delay before vibrating, then on and off times alternate:
				// wait 1 s, vibrate 1 s, pause 1 s, vibrate 1 s, pause 1 s.
				mBuilder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 });
				mBuilder.setLights(Color.RED, 3000, 3000);
				Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				mBuilder.setSound(alarmSound);
				// Posted under id 2, so a new invitation replaces the one already shown.
				mNotificationManager.notify(2, mBuilder.build());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
