/*
 * Translates system power, battery, boot and shutdown broadcasts into numeric event codes. Each
 * code is rebroadcast under the ar.com.garveto.MyReceiverEventos2GpsFixService action in the
 * evento extra: power connected 100, disconnected 101, shutdown 102, boot completed 103, battery
 * low 104, battery okay 105. A fresh outgoing intent is built on every call, so no extra carries
 * over from an earlier event. Actions outside these six send nothing.
 */
package ar.com.garveto.emobi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyReceiverEventos extends BroadcastReceiver {
	Intent intentMyReceiverEventos2GpsFixService;
	@Override
	public void onReceive(Context context, Intent intent) {

		this.intentMyReceiverEventos2GpsFixService = new Intent("ar.com.garveto.MyReceiverEventos2GpsFixService");
		
		String action = intent.getAction();
		Log.d("hola2", "Recibo evento:" + action);
		// The checks are separate ifs, but an intent has a single action, so at most one broadcast
		// goes out per call.
		if (action
				.equals(Intent.ACTION_POWER_CONNECTED)) {
			Log.d("hola2", "CARGADOR CONECTADO");		
			intentMyReceiverEventos2GpsFixService.putExtra("evento", "100");
			context.sendBroadcast(intentMyReceiverEventos2GpsFixService);
		}

		if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			Log.d("hola2", "CARGADOR DESCONECTADO");
			intentMyReceiverEventos2GpsFixService.putExtra("evento", "101");
			context.sendBroadcast(intentMyReceiverEventos2GpsFixService);
		}

		if (action.equals(Intent.ACTION_SHUTDOWN)) {
			Log.d("hola2", action);
			intentMyReceiverEventos2GpsFixService.putExtra("evento", "102");
			context.sendBroadcast(intentMyReceiverEventos2GpsFixService);
		}

		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.d("hola2", action);
			intentMyReceiverEventos2GpsFixService.putExtra("evento", "103");
			context.sendBroadcast(intentMyReceiverEventos2GpsFixService);
		}

		if (action.equals(Intent.ACTION_BATTERY_LOW)) {
			Log.d("hola2", action);
			intentMyReceiverEventos2GpsFixService.putExtra("evento", "104");
			context.sendBroadcast(intentMyReceiverEventos2GpsFixService);
		}

		if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
			Log.d("hola2", action);
			intentMyReceiverEventos2GpsFixService.putExtra("evento", "105");
			context.sendBroadcast(intentMyReceiverEventos2GpsFixService);
		}

	}
}
