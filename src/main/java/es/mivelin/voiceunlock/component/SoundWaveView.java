/*
 * Draws a waveform from 16-bit little-endian PCM bytes. The bytes given to update are drawn into
 * an off-screen bitmap, and onDraw copies that bitmap onto the view. The bitmap and its canvas are
 * created on the first draw and reused afterwards. update clears the bitmap and invalidates the
 * view only once the bitmap exists, so bytes set before the first draw are rendered when that
 * first draw happens.
 */
package es.mivelin.voiceunlock.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SoundWaveView extends View {

	protected Paint mPaint;
	protected Rect mRect;
	protected Canvas mCanvas;
	protected byte []mBytes;
	protected Bitmap mCanvasBitmap;
	protected Matrix mMatrix;
	protected VUSettings settings;
	int waveColor;

	public SoundWaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		init(context);
	}


	public SoundWaveView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context);
	}


	public SoundWaveView(Context context) {
		this(context, null, 0);
		init(context);
	}

	protected void init(Context context) {
		settings = new VUSettings(context);
		mBytes = null;
		mRect = new Rect();
		mPaint = new Paint();
		mPaint.setStrokeWidth(1f);
		mPaint.setAntiAlias(true);

		waveColor = Util.getAttrColor(context, R.attr.wave_color);
		mPaint.setColor(waveColor);

		mMatrix = new Matrix();
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mRect.set(0, 0, getWidth(), getHeight());

		// The bitmap takes the canvas size from the first draw and is never resized later.
		if (mCanvasBitmap == null) {
			mCanvasBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		}

		if (mCanvas == null) {
			mCanvas = new Canvas(mCanvasBitmap);
		}

		if (mBytes != null) {
			// Render waveform:
			drawWave();
		}

		canvas.drawBitmap(mCanvasBitmap, mMatrix, null); // Mostrar el bitmap.

	}


	protected void drawWave() {
		final int height = mRect.height();
		final int width = mRect.width();

		// The 65536-value sample range is mapped onto the view height, with the offset moving
		// silence to mid-height. For example, with a height of 200, a sample of 0 gives y=100, and
		// a sample of 1000 gives (2500+32768)*200/65536 ≈ 107.6.
		double potencia = Math.pow(2, 16);
		double offset = potencia/2;
		double scale = height/potencia;

		ByteBuffer buffer = ByteBuffer.wrap(mBytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		int i=0, j = 0;
		// For n = length/2 samples, the first point adds 2 floats and each later point adds 4, for
		// a total of 4n−2 = 2·length−2. This matches the array size only when the byte count is
		// even.
		float[] lines = new float[2 * (mBytes.length -1)];
		boolean repeat = false; //Cada punto tras el primero se repite para unir los segmentos consecutivos

		while (buffer.hasRemaining()) {
			final short entry = buffer.getShort(); // 16bit sample size
			// Samples above about ±13107 are drawn outside the view once this gain is applied.
			final double factor = 2.5;
			// This uses integer division, and the last sample lands at x=width. At least two
			// samples are needed, because with one sample the divisor is zero.
			final float x = width * i / (mBytes.length/2 -1);
			final float y = (float) ((entry * factor + offset)*scale);
			lines[j++] = x;
			lines[j++] = y;

			if(repeat){
				lines[j++] = x;
				lines[j++] = y;
			}

			repeat = true;
			i++;
		}

		mCanvas.drawLines(lines, mPaint);

	}


	public void update(byte[] bytes) {
		mBytes = bytes;
		if (mCanvas != null) {
			//Limpiar canvas
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			// Force a redraw
			invalidate();
		}
	}
}
