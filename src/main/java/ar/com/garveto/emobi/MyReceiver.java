/*
 * Starts GpsFixService on every broadcast it receives, whatever the action, after logging a debug
 * line.
 */
package ar.com.garveto.emobi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("MyReceiver.java onReceive","Prueba");		
		Intent myIntent = new Intent(context, GpsFixService.class);
		context.startService(myIntent);		
	}
}
