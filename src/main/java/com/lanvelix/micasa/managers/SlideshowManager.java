/*
 * Process-wide timer that drives a slideshow by calling back one registered client on the main
 * thread at a fixed interval. Calling start replaces any previous run. The client is held through
 * a weak reference, so once the client has been collected the next tick stops the run. The next
 * slide position is stored here for clients to read back.
 */
package com.lanvelix.micasa.managers;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class SlideshowManager {
	private static SlideshowManager mInstance;

	private Timer mTimer;

	private int mNextPosition;

	private WeakReference<SlideshowClient> mClient;

	private boolean mRunning;

	private SlideshowManager() {}

	public static SlideshowManager getInstance() {
		if (mInstance == null) {
			mInstance = new SlideshowManager();
		}
		return mInstance;
	}

	public void start(SlideshowClient client, long interval) {
		stop();

		mClient = new WeakReference<SlideshowClient>(client);

		// The first tick comes after half an interval. Example: 3000 ms gives ticks at about 1500,
		// 4500 and 7500 ms.
		long delay = interval / 2;
		mTimer = new Timer("SlideshowTimer");
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				onTick();
			}
		}, delay, interval);

		mRunning = true;
	}

	public void stop() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (mClient != null) {
			mClient.clear();
			mClient = null;
		}

		mRunning = false;
	}

	public void onTick() {
		WeakReference<SlideshowClient> client = mClient;
		if (client == null) {
			return;
		}
		if (client.get() == null) {
			stop();
		} else {
			// Timer ticks arrive on the timer's own thread, so the client call is posted to the
			// main looper; any exception it throws is logged and dropped.
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				public void run() {
					try {
						mClient.get().onSlideshowTick();
					} catch (Exception ex) {
						Log.e(getClass().getName(), ex.toString());
					}
				}
			});
		}
	}

	public boolean isRunning() {
		return mRunning;
	}

	public int getNextPosition() {
		return mNextPosition;
	}

	public void setNextPosition(int nextPosition) {
		this.mNextPosition = nextPosition;
	}

	public interface SlideshowClient {
		public void onSlideshowTick();
	}
}
