/*
 * Stand-in for the separate portal app's bound service, IPortalService (the portal app and its
 * server are not rebuilt). Shared values and the game's transaction id are kept in memory, the
 * token is random and made at creation, and a request is answered with the status this stand-in
 * is set to answer (0 unless answerWith sets another) and the request's own bytes.
 */
package standin;

import android.os.RemoteException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import net.dalrivik.gp.portal.service.ICallbackClient;
import net.dalrivik.gp.portal.service.IPortalService;
import net.dalrivik.gp.portal.service.IResponse;

public final class PortalServiceStandIn extends IPortalService.Stub {

    private final Map<String, Object> shared = new HashMap<>();
    private final byte[] token = new byte[16];
    private String transactionId;
    private int status = 0;

    public PortalServiceStandIn() {
        new SecureRandom().nextBytes(token);
    }

    /** Sets the status that later requests are answered with. */
    public void answerWith(int status) {
        this.status = status;
    }

    private static final class Response extends IResponse.Stub {
        private final int status;
        private final byte[] data;

        Response(int status, byte[] data) {
            this.status = status;
            this.data = data;
        }

        @Override
        public int getStatus() {
            return status;
        }

        @Override
        public byte[] getData() {
            return data;
        }
    }

    @Override
    public IResponse send(byte[] data) {
        return new Response(status, data);
    }

    @Override
    public void sendAndCallback(byte[] data, ICallbackClient client) throws RemoteException {
        client.returnOnSend(send(data));
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> T get(String name, T defaultValue) {
        return shared.containsKey(name) ? (T) shared.get(name) : defaultValue;
    }

    private synchronized void put(String name, Object value) {
        shared.put(name, value);
    }

    @Override
    public boolean getSharedBoolean(String name, boolean defaultValue) {
        return get(name, defaultValue);
    }

    @Override
    public int getSharedInt(String name, int defaultValue) {
        return get(name, defaultValue);
    }

    @Override
    public long getSharedLong(String name, long defaultValue) {
        return get(name, defaultValue);
    }

    @Override
    public void setSharedBoolean(String name, boolean value) {
        put(name, value);
    }

    @Override
    public void setSharedInt(String name, int value) {
        put(name, value);
    }

    @Override
    public void setSharedLong(String name, long value) {
        put(name, value);
    }

    @Override
    public void setSharedString(String name, String value) {
        put(name, value);
    }

    @Override
    public synchronized String getGameTransactionId(String defaultValue) {
        return transactionId != null ? transactionId : defaultValue;
    }

    @Override
    public synchronized void setGameTransactionId(String id) {
        transactionId = id;
    }

    @Override
    public byte[] getToken() {
        return token.clone();
    }

    /** The stand-in keeps no portal messages, so there is nothing to reset. */
    @Override
    public void resetMessages() {
    }
}
