/*
 * An Executor that posts each runnable to a Handler on the given looper, so tasks run on that
 * looper's thread in the order they were posted.
 */
package services;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor {
	private final Handler handler;

	public HandlerExecutor(Looper looper) {
		this.handler = new Handler(looper);
	}

	@Override
	public final void execute(Runnable runnable) {
		this.handler.post(runnable);
	}
}
