/*
 * Abstract base for a portal connection that exposes its key/value storage and transaction id
 * through static methods backed by a single instance. Constructing a subclass registers it as that
 * instance, stores the Framework in a static field, and calls startDelayed. startDelayed posts
 * onDelayedStart from a new thread to the handler, to run about 10 ms later. Subclasses supply the
 * storage, connection and lifecycle operations through the abstract methods.
 */
package net.dalrivik.snwbp;

import android.app.Activity;
import android.os.Handler;

public abstract class snwPortalService {

	/**
	 * Holds the most recently constructed subclass; the static accessors dereference it, so
	 * calling them before any subclass is constructed throws NullPointerException.
	 */
	private static snwPortalService instance = null;

	protected Activity activity;
	/**
	 * Created during construction, so it is bound to the Looper of the constructing thread, which
	 * must have one.
	 */
	protected Handler handler = new Handler();
	protected boolean ready = false;
	/**
	 * Static, so every subclass sees the Framework passed to the latest constructor.
	 */
	protected static Framework framework;

	public static boolean isConnected() { return instance.checkConnected(); }

	public static boolean    getSharedBoolean( String key )                 { return instance.getBoolean( key ); }
	public static int        getSharedInt( String key )                     { return instance.getInt( key ); }
	public static long       getSharedLong( String key )                    { return instance.getLong( key ); }

	public static void       setSharedBoolean( String key, boolean value )  { instance.putBoolean( key, value ); }
	public static void       setSharedInt( String key, int value )          { instance.putInt( key, value ); }
	public static void       setSharedLong( String key, long value )        { instance.putLong( key, value ); }
	public static void       setSharedString( String key, String value )    { instance.putString( key, value ); }

	public static String     getGameTransactionId()                         { return instance.getTransactionId(); }
	public static void	   setGameTransactionId( String id ) 			{ instance.setTransactionId( id ); }

	public abstract boolean checkConnected();

	public abstract void putInt( String key, int value );
	public abstract void putLong( String key, long value );
	public abstract void putString( String key, String value );
	public abstract void putBoolean( String key, boolean value );

	public abstract int getInt( String key );
	public abstract long getLong( String key );
	public abstract boolean getBoolean( String key );

	public abstract void setTransactionId( String id );
	public abstract String getTransactionId();

	public abstract void unbind();
	public abstract void passTokenToEngine();
	public abstract void restart();
	public abstract void sendBytes( byte[] bytes );

	protected abstract void onInitialize();
	protected abstract void onDelayedStart();
	
	/**
	 * Package-private, so subclasses must be declared in this package.
	 */
	snwPortalService( Framework framework, Activity activity ) {
		
		instance = this;
		
		snwPortalService.framework = framework;
		this.activity = activity;
		
		// Runs before the subclass constructor body; onDelayedStart is posted to the handler's
		// looper and cannot run until the constructing thread returns to it, by which point
		// subclass fields are set.
		this.startDelayed();
	}
	
	protected final void startDelayed() {
		
		ready = true;
		
		// The extra thread only posts the Runnable; onDelayedStart itself runs on the handler's
		// thread, not on this one.
		Thread thread = new Thread(
			new Runnable() {
				
				@Override
				public final void run() {
					
					handler.postDelayed(
						new Runnable() { @Override public void run() { onDelayedStart(); } }, 10
					);
				}
			}
		);
		
		thread.start();
	}
}
