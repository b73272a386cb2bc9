/*
 * Receives instance ID token refresh callbacks and takes no action on them.
 */
package ar.com.garveto.emobi;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {

    }
}
