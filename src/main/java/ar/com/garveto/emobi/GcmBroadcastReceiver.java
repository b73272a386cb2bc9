/*
 * Retargets the incoming intent itself with setClass, so GcmIntentService gets the push extras
 * unchanged, and starts it through startWakefulService so the device stays awake until that
 * service finishes.
 */
package ar.com.garveto.emobi;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands each push intent to GcmIntentService under a wake lock, which GcmIntentService releases
 * with completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, intent.setClass(context, GcmIntentService.class));
	}
}
