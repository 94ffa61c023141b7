/*
 * Binds to the portal app's IPortalService over AIDL and relays requests through it. Binding
 * starts from the connect() call that the base constructor schedules. Once the binder arrives, the
 * activity's onConnected() starts the request, and send() then passes snwComm.requestData to the
 * service.
 */
package net.dalrivik.snwComm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import net.dalrivik.gp.portal.service.IPortalService;
import net.dalrivik.gp.portal.service.IResponse;

public final class PortalTransport extends CommTransport {

    /**
     * Static, so all instances share it. It is set when the service connects and cleared when the
     * service disconnects.
     */
    private static IPortalService portalService;

    private ServiceConnection connection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            portalService = IPortalService.Stub.asInterface(service);
            PortalTransport.this.activity.onConnected();
        }

        // Losing the service ends the host activity.
        public final void onServiceDisconnected(ComponentName name) {
            portalService = null;
            PortalTransport.this.activity.finish();
        }
    };

    PortalTransport(snwCommActivity activity) {
        super(activity);
    }

    protected final void connect() {
        Intent intent = new Intent(IPortalService.class.getName());
        intent.setPackage("net.dalrivik.gp.portal");
        this.activity.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
    }

    public final void disconnect() {
        this.activity.unbindService(this.connection);
    }

    /**
     * A RemoteException yields null, which snwCommActivity treats as a cancelled request.
     */
    public final Response send() {
        try {
            IResponse response = portalService.send(snwComm.requestData);
            return new Response(response.getStatus(), response.getData());
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }
}
