/*
 * Hosts the GL view and places it in a 480x762 portrait area. The area is scaled to fit the
 * container, or, when scaling is off and the container is large enough, centered at its native
 * size. The first onLayout records the container's size and top offset, computes the area and
 * starts the orientation listener; later layouts only reposition the view. applyRotation updates
 * the rotation and fullscreen flag only after the engine agrees, and layoutContent shifts the view
 * by the recorded top while rotated.
 */
package net.dalrivik.snwbp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class ViewControl extends ViewGroup {
	private Framework framework;
	private View glView;
	private Activity activity;
	private OrientationController orientationController;

	/**
	 * 回転状態と遅延に関するフィールド
	 */
	private int rotation = Surface.ROTATION_0;
	/**
	 * requestedRotation is the last angle asked for, and rotationDelayUntil is one second after it
	 * last changed; rotation holds the angle actually applied.
	 */
	private int requestedRotation = Surface.ROTATION_0;
	private long rotationDelayUntil = 0;

	/**
	 * スケールに関するフィールド
	 */
	private boolean scalable = true;

	/**
	 * サーフェスサイズに関するフィールド
	 */
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	private Rect contentRect = new Rect( );

	/**
	 * レイアウトに関するフィールド
	 */
	private int layoutTop = -1;
	/**
	 * Set on API 11-13; OrientationController then shifts sensor angles by 270.
	 */
	private boolean legacyLayout = false;

	private Handler handler = new Handler( );

	public ViewControl( Framework framework ) {
		super( framework.activity );

		// The child's layout params are only stored; its actual position comes from layoutContent.
		LayoutParams params = new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		this.framework = framework;
		this.glView = this.framework.glSurfaceView;
		this.activity = this.framework.activity;
		// Read from Framework at construction, so Framework must create its OrientationController
		// before this view.
		this.orientationController = this.framework.orientationController;

		this.addView(this.glView, params);
	}

	/**
	 * These constructors set none of the fields that onLayout and layoutContent read; those are
	 * set only by the Framework constructor.
	 */
	public ViewControl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ViewControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b ) {
		// layoutTop starts at -1, so this branch runs once; later size changes are not measured
		// again.
		if( this.layoutTop < 0 ) {
			// 初回レイアウト時にビューの大きさなどを記録しておく
			this.layoutTop = t;
			this.surfaceWidth = r - l;
			this.surfaceHeight = b - t;

			// サイズを元に横縦に合わせた領域を算出する
			this.updateContentRect( );
			// 回転制御を開始
			this.orientationController.startListening( );

			// Honeycomb (API 11-13) の場合はレガシーモード
			if(	Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
				Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
				this.legacyLayout = true;
			}
		}

		this.layoutContent( );
	}

	// ゲーム画面のGLビューの場所を設定する
	private void updateContentRect( ) {
		// サイズ合わせが無効な場合
		if( this.scalable == false ) {
			// WVGA画面サイズ以上かどうか
			if( this.surfaceWidth >= 480 && this.surfaceHeight >= 762 ) {
				// 画面サイズが広い場合画面の中央に配置

				int cx = this.surfaceWidth / 2;
				int cy = this.surfaceHeight / 2;

				this.contentRect.left = cx - 240;
				this.contentRect.right = this.contentRect.left + 480;
				this.contentRect.top = cy - 381;
				this.contentRect.bottom = this.contentRect.top + 762;

				// 終了
				return;
			}
		}

		// サイズ合わせを実行
		float scaleW = this.surfaceWidth / 480f;
		float scaleH = this.surfaceHeight / 762f;

		// The smaller factor wins so the whole area fits. Example: 1080x1920 gives scaleW 2.25 and
		// scaleH about 2.52. With scale 2.25 the area is 1080x1714, with top 960-857=103 and
		// bottom 1817.
		float scale = ( scaleH > scaleW ) ? scaleW : scaleH;

		int cx = this.surfaceWidth / 2;
		int cy = this.surfaceHeight / 2;

		this.contentRect.left = cx - (int)(( 480f * scale ) / 2f);
		this.contentRect.right = this.contentRect.left + (int)( 480f * scale );
		this.contentRect.top = cy - (int)(( 762f * scale ) / 2f);
		this.contentRect.bottom = this.contentRect.top + (int)( 762f * scale );
	}

	// 算出された領域にGLビューを配置する
	private void layoutContent( ) {
		if( this.rotation == Surface.ROTATION_0 ) {
			this.glView.layout(
					this.contentRect.left,
					this.contentRect.top,
					this.contentRect.right,
					this.contentRect.bottom
			);
		}
		else {
			// While rotated, the area is moved down by the top offset recorded at the first
			// layout.
			this.glView.layout(
					this.contentRect.left,
					this.contentRect.top + this.layoutTop,
					this.contentRect.right,
					this.contentRect.bottom + this.layoutTop
			);
		}
	}

	/**
	 * A new angle only starts a one-second window. Repeating that angle applies it only while the
	 * window is still open and the engine accepts it through shouldChangeOrientation. Example: a
	 * request at t=0 sets the window end to 1000 ms, so the same angle at t=400 is applied but at
	 * t=1200 is ignored.
	 */
	public final void applyRotation(int rotation) {
		// 要求方向が変わった場合
		if( this.requestedRotation != rotation ) {
			// 要求方向を更新
			this.requestedRotation = rotation;
			// 遅延を開始
			this.rotationDelayUntil = System.currentTimeMillis( ) + 1000;
			return;
		}

		if( this.rotation != rotation ) {
			// 遅延期間を過ぎていたら何もしない
			if( this.rotationDelayUntil < System.currentTimeMillis( )) {
				return;
			}
			// 向き変化が許可されているか
			if( Framework.shouldChangeOrientation(rotation)) {
				// 横向きならフルスクリーン
				if( rotation != Surface.ROTATION_0 ) {
					this.activity.getWindow( ).addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
				}
				else {
					this.activity.getWindow( ).clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
				}

				// 回転向きを更新
				this.rotation = rotation;
			}
		}
	}

	/**
	 * The rect update and the layout are posted because this may be called from the engine thread.
	 */
	public final void setScalable(boolean flag) {
		// Only an actual change posts work; the flag itself is written on the caller's thread.
		if(this.scalable != flag) {
			this.scalable = flag;

			this.handler.post(new Runnable( ){
				public void run( ) {
					updateContentRect( );
					layoutContent( );
				}
			});
		}
	}

	public final boolean isLegacyLayout( ) {
		return this.legacyLayout;
	}
}
