/*
 * Checks that SerialExecutor runs submitted tasks one at a time in submission order, ignores a
 * null task and accepts new work after going idle.
 */
package app.text;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialExecutorTest {

	@Test
	public void runsTasksOneAtATimeInOrder() throws InterruptedException {
		SerialExecutor executor = new SerialExecutor("test");
		final List<Integer> order = new ArrayList<>();
		final AtomicInteger running = new AtomicInteger();
		final AtomicInteger overlaps = new AtomicInteger();
		// One count per task; the await below fails after 10 s if any task never finishes.
		final CountDownLatch done = new CountDownLatch(20);
		for (int i = 0; i < 20; i++) {
			final int n = i;
			executor.execute(() -> {
				// Counts a start while another task is still running, so any nonzero count means
				// tasks overlapped.
				if (running.incrementAndGet() > 1) overlaps.incrementAndGet();
				try {
					// (n * 7) % 5 gives sleeps of 0 to 4 ms (n=1 gives 2, n=2 gives 4, n=3 gives
					// 1), so lengths differ and order cannot come from equal run times.
					Thread.sleep((n * 7) % 5);
					synchronized (order) { order.add(n); }
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				} finally {
					running.decrementAndGet();
					done.countDown();
				}
			});
		}
		// Submitted after the 20 tasks; the test still expects all of them to finish.
		executor.execute(null);		// logged and ignored
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(0, overlaps.get());
		for (int i = 0; i < 20; i++) assertEquals(Integer.valueOf(i), order.get(i));

		final CountDownLatch again = new CountDownLatch(1);
		// Submitted after the queue has emptied, so it checks that the executor takes work again
		// once idle.
		executor.execute(again::countDown);	// an idle executor starts again
		assertTrue(again.await(10, TimeUnit.SECONDS));
	}
}
