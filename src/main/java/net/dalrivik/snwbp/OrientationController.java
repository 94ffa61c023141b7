/*
 * Turns device tilt into rotation requests for ViewControl, and touches on the GL view into engine
 * touch messages in a fixed 480x762 coordinate space. The sensor listener is created in the
 * constructor but enabled only by startListening, which ViewControl calls on its first layout. The
 * constructor needs framework.glSurfaceView already set, and the tilt callback reads
 * framework.viewControl.
 */
package net.dalrivik.snwbp;

import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;

public final class OrientationController {
	private Framework framework;
	private boolean listening = false;
	private boolean touchDown = false;

	private boolean autoRotate = true;

	/**
	 * 方向検出リスナー
	 */
	public OrientationEventListener orientationListener;

	public OrientationController(Framework framework) {
		this.framework = framework;
		this.framework.glSurfaceView.setOnTouchListener(new OrientationController.TouchListener( ));

		this.orientationListener = new OrientationEventListener(this.framework.activity, SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int orientation) {
				// 回転の指定が許可されていない場合
				if(OrientationController.this.autoRotate == false) return;
				if( OrientationEventListener.ORIENTATION_UNKNOWN == orientation ) {
					return;
				}
				int orientationOffset = 0;
				// On the legacy layout the sensor angle is shifted by 270 degrees before it is
				// classified.
				if(OrientationController.this.framework.viewControl.isLegacyLayout( )) {
					orientationOffset = 270;
				}
				// Adding 360 keeps the sum positive before the modulo. Example: 100 with offset
				// 270 gives (360+100+270)%360 = 10, which counts as upright.
				orientation = ( 360 + orientation + orientationOffset ) % 360;

				// 通常の縦画面角度
				if( 330 <= orientation || ( orientation % 360 ) <= 30 ) {
					OrientationController.this.framework.viewControl.applyRotation(0);
				}
				// 70～110度
				else if( 70 <= orientation && orientation <= 110 ) {
					// About 90 degrees maps to -90 and about 270 to 90, so the requested rotation
					// has the opposite sign to the sensor angle.
					OrientationController.this.framework.viewControl.applyRotation(-90);
				}
				// 250～290度
				else if( 250 <= orientation && orientation <= 290 ) {
					OrientationController.this.framework.viewControl.applyRotation(90);
				}
			}
		};
	}

	public final void startListening( ) {
		this.listening = true;
		this.orientationListener.enable( );
	}

	final class TouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// 480x762 の座標系に変換
			int x = (int)(event.getX( ) * 480f / v.getWidth( ));
			int y = (int)(event.getY( ) * 762f / v.getHeight( ));
			int state = 0;

			// Other actions, such as cancel, keep state 0 and are still sent.
			switch( event.getAction( )) {
				case MotionEvent.ACTION_DOWN:
					OrientationController.this.touchDown = true;
					state = 513;
					break;
				case MotionEvent.ACTION_MOVE:
					// Moves without a preceding down are consumed but not sent.
					if( OrientationController.this.touchDown == false ) {
						return true;
					}
					state = 512;
					break;
				case MotionEvent.ACTION_UP:
					OrientationController.this.touchDown = false;
					state = 514;
					break;
			}

			Framework.sendTouchEvent(x, y, state);

			// Returning true claims the whole gesture, so the later move and up events are
			// delivered here.
			return true;

		}
	}
}
