/*
 * Drives the native engine from the GLSurfaceView render thread. Each renderer callback forwards
 * to a JNI function, and after each frame any activity launch queued on Framework is carried out.
 * Static helpers let the engine upload an image file or a line of text into a GL texture. They use
 * the GL10 handle kept from onSurfaceCreated, so they work only on the render thread after a
 * surface exists.
 */
package net.dalrivik.snwbp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.io.FileInputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {
	/**
	 * Static so the static helpers can reach the activity and GL handle; a new renderer overwrites
	 * them.
	 */
	static private Framework framework;
	static private GL10 gl;

	// テキストサイズとテクスチャの縦幅
	static private Paint paint = new Paint( );
	/**
	 * Text size and fixed texture height used by JNIdrawTextToTexture; every text texture is 32
	 * pixels tall.
	 */
	static private int textSize = 27;
	static private int textureHeight = 32;

	public GLRenderer(Framework framework) {
		GLRenderer.framework = framework;
		paint.setTextSize(textSize);
		paint.setColor(Color.WHITE);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// エンジンのフレーム処理
		JNIonDrawFrame();
		// 保留中のインテントがあれば起動する
		if (Framework.hasPendingIntent()) {
			// Launching here means activity starts happen on the render thread, right after the
			// engine's frame work.
			Framework.launchPendingIntent();
		}

	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		JNIonSurfaceChanged(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLRenderer.gl = gl;
		JNIonSurfaceCreated();
	}

	public static void destroySurface() {
		JNIonSurfaceDestroyed();
	}

	public static native void JNIonDrawFrame();
	public static native void JNIonSurfaceChanged(int width, int height);
	public static native void JNIonSurfaceCreated();
	public static native void JNIonSurfaceDestroyed();

	/**
	 * Returns false when no surface exists yet, or when the private file cannot be opened, closed
	 * or decoded. The texture is bound before the file is opened, so after a failure it stays
	 * bound with its previous contents.
	 */
	public static boolean JNIGPloadImageToTexture(int textureID,String fileName){
		if(GLRenderer.gl == null){
			return false;
		}
	    GLRenderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
	    FileInputStream is = null;
		try{
			is = GLRenderer.framework.activity.openFileInput(fileName);
		}catch(Exception e1){
			// ファイルが読み込めなかった
			return false;
		}
	    Bitmap bitmap = BitmapFactory.decodeStream(is);
	    try{
		    is.close();
	    }catch(Exception e){
			// ファイルがcloseできなかった。
	    	return false;
	    }
	    if(bitmap == null){
	    	return false;
	    }

	    // Uploads at mip level 0 with the bitmap's own size and format; the bitmap is then
	    // recycled.
	    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	    bitmap.recycle();

	    return true;
	}

	public static void JNIdrawTextToTexture(int textureID,String text){
	    // テクスチャに書き込み
		Paint.FontMetrics m = GLRenderer.paint.getFontMetrics( );
		// 実戦幅取得
		int width = (int)GLRenderer.paint.measureText(text);
		// ascent is negative, so its negation is the baseline y that puts the tallest glyphs at
		// the top row.
		int offset = -(int)m.ascent;

		// テクスチャ尺取得
		int textureWidth = 2;
		while(width > textureWidth) {
			textureWidth <<= 1;
		}
		// ビットマップ作成
		Bitmap bmp = Bitmap.createBitmap( textureWidth, GLRenderer.textureHeight, Bitmap.Config.ARGB_4444 );
		bmp.eraseColor(Color.TRANSPARENT);
		// テキスト描画
		Canvas canvas = new Canvas(bmp);
		canvas.drawText(text, 0, offset, GLRenderer.paint);
		// バインド
		GLRenderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
		bmp.recycle();
		// Reports the measured text width and the padded texture width back to the engine.
		JNIreturnText(width, textureWidth);
	}

	public static native void JNIreturnText(int width, int textureWidth);

}
