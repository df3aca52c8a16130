package loading;

import android.os.Handler;
import android.os.Looper;

import app.database.DatabaseHandle;

import icons.IconLoader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads the queued icons of a Releasable on a background thread, then, on the main thread, hands
 * the task back to owner.onTaskFinished and tells the owner's data listeners that its images
 * changed. A cancelled task reports nothing.
 */
public class LoadTask {
  /**
   * One shared thread, so the tasks of all objects run one after another, in the order they start.
   */
  private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private final Releasable<?> owner;
  private final ArrayList<LoadListener> listeners = new ArrayList<>();
  /**
   * Volatile because it is set on the main thread and read on the worker between icons and in the
   * posted result.
   */
  private volatile boolean cancelled;

  public LoadTask(Releasable<?> owner, LoadListener listener) {
    this.owner = owner;
    if (listener != null) {
      listeners.add(listener);
    }
  }

  public Collection<LoadListener> getListeners() {
    return listeners;
  }

  public void cancel() {
    cancelled = true;
  }

  public void start(final ArrayDeque<IconLoader> loaders) {
    EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        DatabaseHandle db = owner.getDatabase();
        // Without an open database nothing loads, yet the finish is still posted, so the owner
        // still clears its task.
        if ((db != null) && db.open()) {
          for (IconLoader loader : loaders) {
            if (cancelled) {
              break;
            }
            loader.load(db);
          }
          db.close();
        }
        MAIN.post(new Runnable() {
          @Override
          public void run() {
            // A cancel that comes after the loads finished still suppresses the report; the loaded
            // icons stay loaded.
            if (!cancelled) {
              owner.onTaskFinished(LoadTask.this);
              owner.notifyDataChanged(Releasable.IMAGE_CHANGED);
            }
          }
        });
      }
    });
  }
}
