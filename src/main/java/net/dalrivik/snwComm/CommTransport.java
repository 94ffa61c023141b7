/*
 * Base for transports that connect to a service on behalf of snwCommActivity and send one request,
 * returning the reply's status and raw bytes as a Response.
 */
package net.dalrivik.snwComm;

import android.os.Handler;

public abstract class CommTransport {

    public final class Response {
        private byte[] data;
        private int status;

        Response(int status, byte[] data) {
            this.status = status;
            this.data = data;
        }

        public final int getStatus() {
            return this.status;
        }

        public final byte[] getData() {
            return this.data;
        }
    }

    protected snwCommActivity activity;

    protected abstract void connect();

    public abstract void disconnect();

    public abstract Response send();

    /**
     * The field initializer creates handler on the constructing thread before this body runs. The
     * background thread only posts to that handler, so connect() runs on the constructing thread's
     * looper about 100 ms after construction.
     */
    CommTransport(snwCommActivity activity) {
        this.activity = activity;
        new Thread(new Runnable() {
            public final void run() {
                CommTransport.this.handler.postDelayed(new Runnable() {
                    public final void run() {
                        CommTransport.this.connect();
                    }
                }, 100);
            }
        }).start();
    }

    protected Handler handler = new Handler();
}
