/*
 * Connects the app to a separate portal service through Android service binding, and exposes the
 * service's shared key/value store, token, transaction id and message sending through the
 * snwPortalService base. onDelayedStart binds to the service. When the connection arrives, the
 * service's signature is checked against the app and the binder is wrapped; onInitialize then
 * hands the connection to snwComm and Framework. The IPortalService reference is static, so every
 * instance shares one connection. Each call checks it for null and falls back to a default, or
 * does nothing, when it is missing or a remote call fails.
 */
package net.dalrivik.snwbp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import net.dalrivik.gp.portal.service.ICallbackClient;
import net.dalrivik.gp.portal.service.IPortalService;
import net.dalrivik.gp.portal.service.IResponse;
import net.dalrivik.snwComm.snwComm;

public final class PortalServiceClient extends snwPortalService {
    private boolean needsReset = false;
    /**
     * Kept in one field so that unbind passes the same connection object that bindService used.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
                throws SecurityException
        {
            // checkSignatures returns a negative value when the two packages are not signed alike
            // or one is missing, so a differently signed portal causes a throw instead of being
            // used.
            final int result = activity.getPackageManager().checkSignatures(activity.getPackageName(), "net.dalrivik.gp.portal");

            if (result < 0) throw new SecurityException();

            ready = false;
            service = IPortalService.Stub.asInterface(binder);

            onInitialize();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            service = null;
            // Clearing the shared reference makes every later get return its default and every put
            // do nothing, before Framework.finish is called.
            Framework.finish();
        }
    };
    /**
     * Static, so all instances of this client read and replace the same connection.
     */
    private static IPortalService service;

    PortalServiceClient(final Framework f, final Activity a) {
        super(f, a);
    }

    @Override
    public final boolean checkConnected() {
        return service != null;
    }

    @Override
    public final boolean getBoolean(final String name) {
        // Returns false both when no service is connected and when the remote call fails, so
        // callers cannot tell an unset key from an error; getInt and getLong do the same with 0.
        try {
            if (service != null) {
                return service.getSharedBoolean(name, false);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public final int getInt(final String name) {
        try {
            if (service != null) {
                return service.getSharedInt(name, 0);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public final long getLong(final String name) {
        try {
            if (service != null) {
                return service.getSharedLong(name, 0L);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return 0L;
    }

    @Override
    protected final void onDelayedStart() {
        // The intent uses the AIDL interface name as its action and is pinned to the portal
        // package, since newer Android versions refuse to bind a service from an implicit intent.
        final Intent bindIntent = new Intent(IPortalService.class.getName());

        bindIntent.setPackage("net.dalrivik.gp.portal");

        // A false result means no connection callback will come, so ready stays false and restart
        // will try binding again.
        if (!activity.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE)) {
            ready = false;
        }
    }

    @Override
    protected final void onInitialize() {
        // Without a ready engine only the connected notice is sent; the engine setup runs on a
        // later onInitialize, such as the one restart makes once the service is connected.
        if (Framework.isEngineReady()) {
            snwComm.init(activity, this);
            passTokenToEngine();
            // Scaling is switched off when the shared full_scale flag is set.
            Framework.setScaleable(!getSharedBoolean("full_scale"));

            if (needsReset) {
                needsReset = false;
                try {
                    service.resetMessages();
                } catch (RemoteException ignored) {}
            }
        }

        Framework.notifyServiceConnected();
    }

    @Override
    public final void putBoolean(final String name, final boolean value) {
        try {
            // Writes are skipped without notice when no service is connected.
            if (service != null) {
                service.setSharedBoolean(name, value);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void putInt(final String name, final int value) {
        try {
            if (service != null) {
                service.setSharedInt(name, value);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void putLong(final String name, final long value) {
        try {
            if (service != null) {
                service.setSharedLong(name, value);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void putString(final String name, final String value) {
        try {
            if (service != null) {
                service.setSharedString(name, value);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void restart() {
        // With no connection it binds again unless ready is set; with a connection it only repeats
        // the initialization.
        if (service == null) {
            if (!ready) startDelayed();
        } else {
            onInitialize();
        }
    }

    @Override
    public final void sendBytes(final byte[] data) {
        // Null data, or no connected service, shows error dialog 2 on the UI thread instead of sending.
        if (data == null || service == null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (activity instanceof snwActivity) ((snwActivity) activity).showErrorDialog(2);
                }
            });
        } else {
            try {
                // The reply arrives on a binder thread, so it is posted to handler before it
                // touches the activity.
                service.sendAndCallback(data, new ICallbackClient.Stub() {
                    @Override
                    public final void returnOnSend(final IResponse response) throws RemoteException {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                int status = 0;

                                try {
                                    // If reading the response throws, status stays 0 and no dialog
                                    // appears; any non-zero result from checkResponse shows error
                                    // dialog 2.
                                    status = snwComm.checkResponse(response.getStatus(), response.getData(), true);
                                } catch (RemoteException ignored) {}

                                if (status != 0) {
                                    if (activity instanceof snwActivity) ((snwActivity) activity).showErrorDialog(2);
                                }
                            }
                        });
                    }
                });
            } catch (RemoteException e) {
                // A failed send shows error dialog 2, as null data does.
                sendBytes(null);
            }
        }
    }

    @Override
    public final void setTransactionId(final String value) {
        try {
            if (service != null) service.setGameTransactionId(value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void unbind() {
        activity.unbindService(connection);
    }

    @Override
    public final void passTokenToEngine() {
        if (service != null) {
            try {
                snwComm.snwCommSetToken(service.getToken());
            } catch (RemoteException ignore) {}
        }
    }

    @Override
    public final String getTransactionId() {
        try {
            // null is the default passed to the service, and it is also what callers get when not
            // connected or when the call fails.
            if (service != null) return service.getGameTransactionId(null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }
}
