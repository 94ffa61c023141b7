package net.dalrivik.gp.portal.service;

import net.dalrivik.gp.portal.service.ICallbackClient;
import net.dalrivik.gp.portal.service.IResponse;

/** The portal app's bound service: requests, shared values, the game's transaction id and the token. */
interface IPortalService {
    IResponse send(in byte[] data);
    void sendAndCallback(in byte[] data, ICallbackClient client);

    boolean getSharedBoolean(String name, boolean defaultValue);
    int getSharedInt(String name, int defaultValue);
    long getSharedLong(String name, long defaultValue);
    void setSharedBoolean(String name, boolean value);
    void setSharedInt(String name, int value);
    void setSharedLong(String name, long value);
    void setSharedString(String name, String value);

    String getGameTransactionId(String defaultValue);
    void setGameTransactionId(String id);

    byte[] getToken();
    void resetMessages();
}
