/*
 * Crops a bitmap to its centered square and paints it as an anti-aliased circle, with an optional
 * white ring, for use as a Picasso image transformation. Picasso passes the decoded bitmap to
 * transform, which draws it into a new square bitmap through a shader and recycles the source; key
 * gives the string Picasso uses to identify this transformation.
 */
package flipboard.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso での画像変形用 Transformation
 */
public final class ClipRoundTransformation implements Transformation {

	/**
	 * Ring thickness in pixels; zero or less draws no ring.
	 */
	private int borderWidth;

	public ClipRoundTransformation(int dBorderWidth) {
		borderWidth = dBorderWidth;
	}

	@Override
	public Bitmap transform(final Bitmap source) {
		// 新しくbitmapを作成
		int length = Math.min(source.getWidth(), source.getHeight());
		final Bitmap output = Bitmap.createBitmap(length, length,
												  Bitmap.Config.ARGB_8888);

		// Bitmapのshaderを作成
		BitmapShader bitmapShader = new BitmapShader(source,
													 Shader.TileMode.CLAMP,
													 Shader.TileMode.CLAMP);
		// Only non-square sources need shifting: for a 200x100 source, length is 100, translateX
		// is -50 and translateY is 0, so the middle 100x100 block lands on the output's origin.
		if (source.getWidth() != source.getHeight()) {
			// BitmapShaderをセンタリング
			int translateX = -(source.getWidth() - length)/2;
			int translateY = -(source.getHeight() - length)/2;
			Matrix m = new Matrix();
			m.setTranslate(translateX, translateY);
			bitmapShader.setLocalMatrix(m);
		}

		// input bitmap用のpaintを作成
		final Paint paint = new Paint();
		paint.setShader(bitmapShader);
		paint.setAntiAlias(true);

		// 真ん中の座標を計算
		final float radius = (float)length/2f;
		// 枠の太さを考慮した円の半径
		final float circleRadius = (length - borderWidth) / 2f;

		// 描画
		final Canvas canvas = new Canvas(output);
		// With length 100 and borderWidth 10, the circle is centered at 50 with radius 45; the
		// 10-pixel stroke centered on that radius spans 40 to 50, so the ring reaches the output's
		// edge.
		canvas.drawCircle(radius, radius, circleRadius, paint);

		// 枠を作成
		if (borderWidth > 0) {
			Paint strokePaint = new Paint();
			strokePaint.setColor(Color.WHITE);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setAntiAlias(true);
			strokePaint.setStrokeWidth(borderWidth);
			canvas.drawCircle(radius, radius, circleRadius, strokePaint);
		}

		// The source is not used after drawing into output, so its pixels are released before
		// returning.
		source.recycle();
		return output;
	}

	@Override
	public String key() {
		return "ClipRoundTransformation()";
	}

}
