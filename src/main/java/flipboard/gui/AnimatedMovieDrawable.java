/*
 * Plays an android.graphics.Movie as a Drawable. Each draw advances the movie clock by the real
 * time since the previous draw, wrapped by the movie's duration. It renders that frame into an
 * offscreen RGB_565 bitmap and paints the bitmap scaled to cover the bounds. While running, draw
 * posts an invalidation 44 ms later through FlipboardManager, so start() begins a self-repeating
 * redraw loop. stop() ends the loop once any redraw already posted has run.
 */
package flipboard.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import flipboard.service.FlipboardManager;

public final class AnimatedMovieDrawable extends Drawable implements Animatable {
	private final Bitmap frameBitmap;
	private final Canvas frameCanvas;
	private final Movie movie;
	private final int duration;
	private int currentTime;
	private boolean running;
	private long lastFrameTime;
	private Rect bounds;

	public AnimatedMovieDrawable(Movie movie) {
		super();
		this.movie = movie;
		this.frameBitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.RGB_565);
		this.frameCanvas = new Canvas(this.frameBitmap);
		this.duration = movie.duration();
		this.bounds = this.getBounds();
	}

	public final void start() {
		this.running = true;
		this.invalidateSelf();
	}

	public final void stop() {
		this.running = false;
	}

	public final boolean isRunning() {
		// A movie with zero duration, such as a still image, never counts as running, so draw
		// never schedules redraws for it.
		return this.movie.duration() > 0 && this.running;
	}

	public final void draw(Canvas canvas) {
		long now = SystemClock.elapsedRealtime();
		// On the first draw lastFrameTime is still 0, so time does not advance. The duration check
		// prevents a modulo by zero. Example: duration 1000, currentTime 980 and 44 ms elapsed
		// gives 1024 % 1000 = 24.
		if(this.duration > 0 && this.lastFrameTime > 0) {
			this.currentTime = (int)(this.currentTime + (now - this.lastFrameTime));
			this.currentTime %= this.duration;
			this.movie.setTime(this.currentTime);
		}

		this.movie.draw(this.frameCanvas, 0f, 0f);
		canvas.save();
		int width = this.bounds.width();
		int height = this.bounds.height();
		// Scale the frame to cover the bounds and center it.
		float scale = Math.max((float)width / this.movie.width(), (float)height / this.movie.height());
		int scaledWidth = (int)(this.movie.width() * scale);
		int scaledHeight = (int)(this.movie.height() * scale);
		canvas.translate((width - scaledWidth) / 2, (height - scaledHeight) / 2);
		canvas.scale(scale, scale);
		canvas.drawBitmap(this.frameBitmap, 0f, 0f, null);
		canvas.restore();
		this.lastFrameTime = now;
		if(this.isRunning()) {
			FlipboardManager.getInstance().postDelayed(new Runnable() {
				public final void run() {
					AnimatedMovieDrawable.this.invalidateSelf();
				}
			}, 44L);
		}
	}

	public final void setAlpha(int alpha) {}

	public final void setColorFilter(ColorFilter filter) {}

	public final int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	public final int getIntrinsicWidth() {
		return this.movie.width();
	}

	public final int getIntrinsicHeight() {
		return this.movie.height();
	}
}
