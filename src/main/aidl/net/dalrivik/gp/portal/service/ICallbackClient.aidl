package net.dalrivik.gp.portal.service;

import net.dalrivik.gp.portal.service.IResponse;

/** Receives the answer to IPortalService.sendAndCallback. */
interface ICallbackClient {
    void returnOnSend(IResponse response);
}
