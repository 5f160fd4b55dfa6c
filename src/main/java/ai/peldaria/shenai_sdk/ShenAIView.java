/*
 * GLSurfaceView that hosts a natively rendered UI. The nested renderer owns a native instance id,
 * initializes and sizes it on the GL thread, and draws a frame only while the surface is valid,
 * rendering is allowed and the view is not disposed. Lifecycle, visibility and surface callbacks
 * switch the allowRender flag together with the render mode. Pausing also turns the SDK camera off
 * and remembers its mode for resume. Touches and other native calls are queued to the GL thread
 * and check the current instance id there. Detach and disposeSafely release the instance and mark
 * the view disposed, and resetRendererForSdkLifecycle recreates the instance and clears that mark.
 */
package ai.peldaria.shenai_sdk;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ShenAIView extends GLSurfaceView implements LifecycleObserver {

	private static final String CAMERA_DEBUG_FLAG = "MXDBG_CAMERA_VIEW";

	/**
	 * Its callbacks run on the GL thread. instanceId is replaced by recreateRendererState, so code
	 * on other threads captures it at the moment it queues work.
	 */
	public static class ShenAIViewRenderer implements GLSurfaceView.Renderer {

		private final ShenAIView shenaiView;
		private long instanceId;
		private float density;
		/**
		 * After each surface creation or recreation, refreshUiState runs on up to six drawn
		 * frames. The count drops only when a refresh actually happens, so frames drawn before the
		 * SDK is initialized do not use it up. For example, three frames before init followed by
		 * eight after give refreshes on the first six of those eight.
		 */
		private boolean pendingUiRefresh = true;
		private int uiRefreshFramesLeft = INITIAL_UI_REFRESH_FRAMES;
		private static final int INITIAL_UI_REFRESH_FRAMES = 6;

		public ShenAIViewRenderer(ShenAIView shenaiView, float density) {
			this.shenaiView = shenaiView;
			this.density = density;
			this.instanceId = createInstance();
		}

		private native long createInstance();

		private native void init(long instanceId);

		private native void update(long instanceId, int width, int height, float density);

		private native void render(long instanceId);

		private native void release(long instanceId);

		private native void releaseAndDrain(long instanceId);

		/**
		 * The old instance is released and drained before a new one is created. Sizing is skipped
		 * when the view has no size yet (0) and is left to a later onSurfaceChanged call.
		 */
		private void recreateRendererState(int width, int height, float density) {
			this.releaseAndDrain(this.instanceId);
			this.instanceId = this.createInstance();
			this.pendingUiRefresh = true;
			this.uiRefreshFramesLeft = INITIAL_UI_REFRESH_FRAMES;

			this.init(this.instanceId);
			if (width > 0 && height > 0) {
				this.update(this.instanceId, width, height, density);
			}
		}

		@Override
		public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
			this.pendingUiRefresh = true;
			this.uiRefreshFramesLeft = INITIAL_UI_REFRESH_FRAMES;
			// Runs on the existing instance each time a surface is created, so the native side is
			// initialized again for that surface.
			this.init(this.instanceId);
		}

		@Override
		public final void onSurfaceChanged(GL10 gl, int width, int height) {
			// Uses the density captured at construction.
			this.update(this.instanceId, width, height, this.density);
		}

		@Override
		public final void onDrawFrame(GL10 gl) {
			// A disposed view's instance is released, so nothing is drawn until a reset.
			if (!this.shenaiView.isSurfaceValid() || !this.shenaiView.isRenderingAllowed() || this.shenaiView.disposed) {
				return;
			}
			// Refreshes wait until the SDK reports it is initialized, so early frames render
			// without them.
			if ((this.pendingUiRefresh || this.uiRefreshFramesLeft > 0) && this.shenaiView.sdk.isInitialized()) {
				this.shenaiView.refreshUiState(this.instanceId);
				this.pendingUiRefresh = false;
				if (this.uiRefreshFramesLeft > 0) {
					this.uiRefreshFramesLeft--;
				}
			}
			this.render(this.instanceId);
		}
	}

	private ShenAIViewRenderer mRenderer;
	/**
	 * Camera mode saved at pause. OFF, or null from the SDK, means nothing is restored on resume.
	 */
	private ShenAIAndroidSDK.CameraMode pausedCameraMode = ShenAIAndroidSDK.CameraMode.OFF;

	private final ShenAIAndroidSDK sdk = new ShenAIAndroidSDK();
	/**
	 * Serializes drainRendererSync so that two dispose paths cannot drain at the same time.
	 */
	private final Object disposeLock = new Object();
	/**
	 * Both flags are volatile because the UI thread writes them and onDrawFrame reads them on the
	 * GL thread.
	 */
	private volatile boolean disposed = false;
	private volatile boolean allowRender = true;

	public ShenAIView(Context context) {
		super(context);
		this.init(context);
	}
	public ShenAIView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}

	private native void onTouchBegin(long instanceId, float x, float y, double timestampSeconds);
	private native void onTouchMove(long instanceId, float x, float y, double timestampSeconds);
	private native void onTouchEnd(long instanceId, float x, float y, double timestampSeconds);
	private native void resetInputState(long instanceId);
	private native void refreshUiState(long instanceId);
	private native void startUiPerformanceProfiling(long instanceId, int profileMode);
	private native void stopUiPerformanceProfiling(long instanceId);
	private native String takeUiPerformanceProfile(long instanceId);
	private native boolean startCameraIngressPerformanceProfile(int profileMode);
	private native void stopCameraIngressPerformanceProfile();
	private native String takeCameraIngressPerformanceProfile();
	private void logCameraDebug(String event, String details) {
	}
	private boolean isSdkInitialized() {
		return sdk.isInitialized();
	}

	/**
	 * The camera mode is saved before the camera is switched off, because reading it afterwards
	 * would always give OFF. The input reset is queued to run on the GL thread against whichever
	 * instance is current then.
	 */
	private void handlePause() {
		pausedCameraMode = sdk.getCameraMode();
		logCameraDebug("ShenAIView_handlePause", "pausedCameraMode=" + pausedCameraMode);
		sdk.setCameraMode(ShenAIAndroidSDK.CameraMode.OFF);
		this.queueEvent(() -> {
			if (!this.disposed && this.mRenderer != null) {
				this.resetInputState(this.mRenderer.instanceId);
			}
		});
		this.allowRender = false;
		this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		this.onPause();
	}

	private void handleResume() {
		// A disposed view stays disposed; only resetRendererForSdkLifecycle gives it a new instance.
		this.onResume();
		this.allowRender = true;
		this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		if (this.pausedCameraMode != null && this.pausedCameraMode != ShenAIAndroidSDK.CameraMode.OFF) {
			logCameraDebug("ShenAIView_handleResume", "restoringCameraMode=" + pausedCameraMode);
			sdk.setCameraMode(this.pausedCameraMode);
		} else {
			logCameraDebug("ShenAIView_handleResume", "noCameraRestore pausedCameraMode=" + pausedCameraMode);
		}
	}

	/**
	 * The native library is loaded before the renderer is built, because the renderer's
	 * constructor calls the native createInstance. The EGL context is kept across pauses.
	 */
	private void init(Context context) {
		System.loadLibrary("ShenaiSDK");

		this.setEGLContextClientVersion(3);
		this.setPreserveEGLContextOnPause(true);

		final Resources resources = context.getResources();
		final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		final float density = displayMetrics.density;

		this.mRenderer = new ShenAIViewRenderer(this, density);
		this.setRenderer(this.mRenderer);
		this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

		// Other contexts get no automatic pause and resume; the host must call setLifecycleOwner
		// or activityPaused and activityResumed.
		if (context instanceof LifecycleOwner) {
			this.setLifecycleOwner(((LifecycleOwner) context).getLifecycle());
		}
	}

	/**
	 * Runs action on the GL thread and blocks the caller until it finishes. The canRun
	 * compare-and-set lets exactly one side claim the action. If the caller claims it after a
	 * timeout, the action never runs and an exception is thrown. If the GL thread claimed it
	 * first, the caller waits for it to finish. Failures are rethrown on the caller's thread:
	 * runtime exceptions and errors as they are, checked ones wrapped.
	 */
	private void queueRendererEventAndWait(Runnable action, long timeoutMs) {
		final CountDownLatch latch = new CountDownLatch(1);
		final AtomicBoolean canRun = new AtomicBoolean(true);
		final AtomicReference<Throwable> error = new AtomicReference<>();

		this.queueEvent(() -> {
			if (!canRun.compareAndSet(true, false)) {
				latch.countDown();
				return;
			}
			try {
				action.run();
			} catch (Throwable t) {
				error.set(t);
			} finally {
				latch.countDown();
			}
		});

		try {
			if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
				if (canRun.compareAndSet(true, false)) {
					throw new IllegalStateException("Timed out waiting for the UI render thread");
				}
				latch.await();
			}
		} catch (InterruptedException e) {
			// When the GL thread already owns the action, the caller keeps waiting through further
			// interrupts so that it does not return while the action is still running. The
			// interrupt flag is restored before the exception is thrown.
			if (!canRun.compareAndSet(true, false)) {
				while (latch.getCount() != 0L) {
					try {
						latch.await();
					} catch (InterruptedException ignored) {
						// Keep waiting until the queued event has either completed or skipped its payload.
					}
				}
			}
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while waiting for the UI render thread", e);
		}

		final Throwable throwable = error.get();
		if (throwable instanceof RuntimeException) {
			throw (RuntimeException) throwable;
		}
		if (throwable instanceof Error) {
			throw (Error) throwable;
		}
		if (throwable != null) {
			throw new IllegalStateException("UI render thread action failed", throwable);
		}
	}

	/**
	 * Queues a release-and-drain of the current instance and waits at most timeoutMs. With
	 * markDisposed, a view that is already disposed is not drained twice, and disposed is set even
	 * if the wait timed out. Both callers pass true.
	 */
	private void drainRendererSync(long timeoutMs, boolean markDisposed) {
		synchronized (this.disposeLock) {
			if (this.disposed && markDisposed) {
				return;
			}
			final CountDownLatch latch = new CountDownLatch(1);
			this.queueEvent(() -> {
				try {
					if (this.mRenderer != null) {
						this.mRenderer.releaseAndDrain(this.mRenderer.instanceId);
					}
				} finally {
					latch.countDown();
				}
			});
			try {
				latch.await(timeoutMs, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ignored) {
				// Draining is best-effort; an interrupt just ends the wait.
			}
			if (markDisposed) {
				this.disposed = true;
			}
		}
	}

	public void setLifecycleOwner(Lifecycle lifecycle) {
		lifecycle.addObserver(this);
	}

	public final boolean isRenderingAllowed() {
		return this.allowRender;
	}

	public final void stopRenderingNow() {
		this.allowRender = false;
		this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public final void startRenderingIfNeeded() {
		this.allowRender = true;
		this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	/**
	 * Called from onDrawFrame on the GL thread on every frame.
	 */
	public final boolean isSurfaceValid() {
		return this.getHolder().getSurface().isValid();
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
	public void onPauseEvent() {
		this.handlePause();
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	public void onResumeEvent() {
		this.handleResume();
	}

	public final void activityPaused() {
		this.handlePause();
	}

	public final void activityResumed() {
		this.handleResume();
	}

	/**
	 * Coordinates and the instance id are read on the UI thread. The queued call drops the touch
	 * if the view was disposed or the instance was recreated in the meantime. The event time is
	 * converted from milliseconds to seconds, so 12345 ms becomes 12.345.
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event){
		if (this.disposed || this.mRenderer == null) {
			return false;
		}
		final long instanceId = this.mRenderer.instanceId;
		final float x = event.getX();
		final float y = event.getY();
		final double timestampSeconds = event.getEventTime() / 1000.0;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				this.queueEvent(() -> {
					if (!disposed && mRenderer != null && mRenderer.instanceId == instanceId) {
						onTouchBegin(instanceId, x, y, timestampSeconds);
					}
				});
				return true;
			case MotionEvent.ACTION_MOVE:
				this.queueEvent(() -> {
					if (!disposed && mRenderer != null && mRenderer.instanceId == instanceId) {
						onTouchMove(instanceId, x, y, timestampSeconds);
					}
				});
				return true;
			case MotionEvent.ACTION_UP:
			// A cancel ends the gesture the same way a lift does, so the native side never sees a
			// touch left open.
			case MotionEvent.ACTION_CANCEL:
				this.queueEvent(() -> {
					if (!disposed && mRenderer != null && mRenderer.instanceId == instanceId) {
						onTouchEnd(instanceId, x, y, timestampSeconds);
					}
				});
				return true;
			// Other actions, including extra pointers in multi-touch, are not consumed.
			default:
				return false;
		}
	}
	@Override
	public final void onDetachedFromWindow() {
		// Rendering stops before the drain so that onDrawFrame cannot draw with an instance being
		// released. The drain waits up to one second.
		this.allowRender = false;
		this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		this.drainRendererSync(1000L, true);
		super.onDetachedFromWindow();
	}
	@Override
	public final void surfaceCreated(SurfaceHolder surfaceHolder) {
		this.allowRender = true;
		this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		super.surfaceCreated(surfaceHolder);
	}
	@Override
	public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		this.allowRender = false;
		this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		super.surfaceDestroyed(surfaceHolder);
	}

	@Override
	public final void onWindowVisibilityChanged(int visibility){
		super.onWindowVisibilityChanged(visibility);
		// Any state other than VISIBLE stops rendering.
		if (visibility == View.VISIBLE) {
			this.allowRender = true;
			this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		} else {
			this.allowRender = false;
			this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
	}

	public final void disposeSafely() {
		// As on detach, rendering stops before the native instance is released.
		this.stopRenderingNow();
		this.drainRendererSync(1000L, true);
	}

	/**
	 * Size and density are read on the UI thread before the recreation is queued. Rendering stays
	 * off until then and is turned back on here only if the surface is already valid; otherwise
	 * surfaceCreated turns it on.
	 */
	public final void resetRendererForSdkLifecycle() {
		if (this.mRenderer == null) {
			return;
		}
		this.disposed = false;
		this.allowRender = false;
		this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		final int width = this.getWidth();
		final int height = this.getHeight();
		final float density = this.getResources().getDisplayMetrics().density;
		this.requestLayout();
		this.invalidate();
		this.queueEvent(() -> {
			if (this.mRenderer == null) {
				return;
			}
			this.mRenderer.recreateRendererState(width, height, density);
			this.refreshUiState(this.mRenderer.instanceId);
		});

		if (this.getHolder().getSurface().isValid()) {
			this.allowRender = true;
			this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			this.requestRender();
		}
	}

	public final void startUiPerformanceProfilingForTesting(int profileMode) {
		if (this.mRenderer == null) {
			throw new IllegalStateException("UI renderer is not available");
		}
		this.queueRendererEventAndWait(() -> this.startUiPerformanceProfiling(this.mRenderer.instanceId, profileMode), 2000);
	}

	/**
	 * Stops profiling and then polls for the profile roughly every 16 ms until it is non-null or
	 * timeoutMs has passed, and returns null on timeout. Each poll is a GL-thread round trip that
	 * can itself throw after 2 s.
	 */
	public final String stopUiPerformanceProfilingForTesting(long timeoutMs) {
		if (this.mRenderer == null) {
			throw new IllegalStateException("UI renderer is not available");
		}
		this.queueRendererEventAndWait(() -> this.stopUiPerformanceProfiling(this.mRenderer.instanceId), 2000);

		final long deadlineMs = SystemClock.elapsedRealtime() + timeoutMs;
		while (SystemClock.elapsedRealtime() < deadlineMs) {
			final AtomicReference<String> jsonHolder = new AtomicReference<>();
			this.queueRendererEventAndWait(() -> jsonHolder.set(this.takeUiPerformanceProfile(this.mRenderer.instanceId)), 2000);
			final String json = jsonHolder.get();
			if (json != null) {
				return json;
			}
			SystemClock.sleep(16);
		}
		return null;
	}

	/**
	 * Runs on the caller's thread without a renderer instance, unlike the UI profiling methods
	 * above.
	 */
	public final void startCameraIngressPerformanceProfilingForTesting(int profileMode) {
		if (!this.startCameraIngressPerformanceProfile(profileMode)) {
			throw new IllegalStateException("Camera ingress profiler could not start");
		}
	}

	public final String stopCameraIngressPerformanceProfilingForTesting() {
		this.stopCameraIngressPerformanceProfile();
		return this.takeCameraIngressPerformanceProfile();
	}
}
