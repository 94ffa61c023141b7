package net.dalrivik.gp.portal.service;

/** The portal's answer to a request: a status (0 for success) and the answer's bytes. */
interface IResponse {
    int getStatus();
    byte[] getData();
}
