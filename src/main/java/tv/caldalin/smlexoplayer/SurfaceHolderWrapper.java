/*
 * Wraps a SurfaceHolder so every registered callback is re-posted onto the handler's looper, while
 * all other holder methods go straight to the wrapped holder on the caller's thread. addCallback
 * builds one forwarder per callback and stores it so removeCallback can unregister that same
 * forwarder. Callbacks receive the wrapper rather than the inner holder as their argument, so
 * their later calls on it still pass through here.
 */
package tv.caldalin.smlexoplayer;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A surface holder whose callbacks reach the player on the player's thread instead of the UI
 * thread. surfaceDestroyed waits (at most 1 s) until the player has let go of the surface, as the
 * surface is gone once that callback returns.
 */
final class SurfaceHolderWrapper implements SurfaceHolder {

	private final SurfaceHolder holder;
	private final Handler handler;
	/**
	 * Keyed by the caller's callback; read and written only inside the synchronized add and remove
	 * methods.
	 */
	private final Map<Callback, Callback> callbacks = new HashMap<>();

	SurfaceHolderWrapper(SurfaceHolder holder, Handler handler) {
		this.holder = holder;
		this.handler = handler;
	}

	private void run(Runnable action, boolean wait) {
		// Already on the handler's thread: the action runs inline, because posting and then
		// waiting would block the only thread able to count the latch down, stalling for the full
		// timeout.
		if (Looper.myLooper() == handler.getLooper()) {
			action.run();
			return;
		}
		CountDownLatch done = new CountDownLatch(1);
		handler.post(() -> {
			action.run();
			done.countDown();
		});
		if (wait) {
			try {
				// Waits at most one second and ignores the result of await; on timeout the posted
				// action still runs later on the handler thread.
				done.await(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so code further up the caller's stack can still see
				// it.
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public synchronized void addCallback(Callback callback) {
		Callback forwarder = new Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder h) {
				run(() -> callback.surfaceCreated(SurfaceHolderWrapper.this), false);
			}

			@Override
			public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
				run(() -> callback.surfaceChanged(SurfaceHolderWrapper.this, format, width, height), false);
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder h) {
				// Only destruction waits; creation and change are posted and return at once.
				run(() -> callback.surfaceDestroyed(SurfaceHolderWrapper.this), true);
			}
		};
		callbacks.put(callback, forwarder);
		holder.addCallback(forwarder);
	}

	@Override
	public synchronized void removeCallback(Callback callback) {
		Callback forwarder = callbacks.remove(callback);
		if (forwarder != null) {
			holder.removeCallback(forwarder);
		}
	}

	@Override
	public boolean isCreating() {
		return holder.isCreating();
	}

	@Override
	@Deprecated
	public void setType(int type) {
		holder.setType(type);
	}

	@Override
	public void setFixedSize(int width, int height) {
		holder.setFixedSize(width, height);
	}

	@Override
	public void setSizeFromLayout() {
		holder.setSizeFromLayout();
	}

	@Override
	public void setFormat(int format) {
		holder.setFormat(format);
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
		holder.setKeepScreenOn(screenOn);
	}

	@Override
	public Canvas lockCanvas() {
		return holder.lockCanvas();
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return holder.lockCanvas(dirty);
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		holder.unlockCanvasAndPost(canvas);
	}

	@Override
	public Rect getSurfaceFrame() {
		return holder.getSurfaceFrame();
	}

	@Override
	public Surface getSurface() {
		return holder.getSurface();
	}
}
