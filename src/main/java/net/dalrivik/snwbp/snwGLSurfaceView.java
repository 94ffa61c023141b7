/*
 * GLSurfaceView whose pause first queues GLRenderer.destroySurface onto the render thread and then
 * pauses the view as usual.
 */
package net.dalrivik.snwbp;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class snwGLSurfaceView extends GLSurfaceView {
	
	//	生成処理を記述
	public snwGLSurfaceView( Context context ) {
		
		super( context );
	}
	
	public snwGLSurfaceView( Context context, AttributeSet attrs ) {
		
		super( context, attrs );
	}
	
	//	ポーズ：レンダラーの後始末をGLスレッドで行う
	@Override
	public void onPause() {
		
		// queueEvent runs the Runnable on the GL thread, where the rendering context is current,
		// rather than on the thread that called onPause.
		queueEvent(
			new Runnable() {
				
				@Override
				public final void run() {
					
					GLRenderer.destroySurface();
				}
			}
		);
		
		super.onPause();
	}
}
