/*
 * Only sends a start request for GpsFixService from onCreate and sets no layout, so every new
 * creation of the activity repeats the request.
 */
package ar.com.garveto.emobi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher activity: starts GpsFixService, which does the tracking.
 */
public class Main extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, GpsFixService.class));
	}
}
