// Stand-in for the WebView provider's ServiceWorkerController, which Robolectric lacks
// (getInstance throws there): Capacitor's bridge sets its service-worker client on it at start.
// It keeps the client and hands out no settings.
package net.evtenix.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    public static ServiceWorkerClient client;

    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient c) { client = c; }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() { return INSTANCE; }
}
