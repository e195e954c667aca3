/*
 * Drives a one-shot job through a pending state, a started state and a terminal finished, failed
 * or canceled state, with every transition checked against the creating thread and recorded as a
 * mark in a TaskTrace. start runs onStart once; finish, fail and cancel close the trace and dump
 * it when logging is enabled. After that, further transitions or new tracked tasks throw. Subtasks
 * are kept by integer id so cancelAllTracked can cancel all of them together.
 */
package ashy.earl.common.task;

import android.util.Log;
import android.util.SparseArray;

/**
 * 表示一个任务
 *
 */
public abstract class Task {
  private static final int STATE_PENDING = 1; // 等候任务被执行
  private static final int STATE_STARTED = 2; // 任务开始但还未结束
  private static final int STATE_CANCELED = 3; // 任务被取消
  private static final int STATE_FINISHED = 4; // 任务正常执行结束
  private static final int STATE_FAILURE = 5; // 任务执行失败

  private final String name;
  private final Thread creatorThread;
  protected TaskTrace trace;
  // Tasks managed by a job must be synchronized.
  private SparseArray<CancelableTask> trackedTasks = new SparseArray<CancelableTask>();

  private int state = STATE_PENDING;
  private RuntimeException failure;

  public Task(String name) {
    this.name = name;
    trace = new TaskTrace(name);
    trace.addMark("job-create");
    creatorThread = Thread.currentThread();
  }

  private void checkNotFinished() {
    switch (state) {
      case STATE_FINISHED:
      case STATE_CANCELED:
      case STATE_FAILURE:
        // finish, fail and cancel store an exception created at that call, so the thrown error
        // carries the stack of the earlier terminal transition as its cause.
        if (failure != null) {
          throw new RuntimeException("Job already finished!", failure);
        }
        throw new IllegalAccessError("Job already finished!");
      default:
        break;
    }
  }

  private void checkCreatorThread() {
    if (Thread.currentThread() != creatorThread) {
      throw new IllegalAccessError("This method must access in creater thread[" + creatorThread + "]"
          + ", current is: " + Thread.currentThread());
    }
  }

  protected abstract void onStart();

  protected void mark(String mark) {
    trace.addMark(mark);
  }

  /**
   * 创建这个 Job 的线程调用。
   */
  protected void cancelAllTracked() {
    checkCreatorThread();
    checkNotFinished();
    trace.addMark("cancel-all-tracked-tasks");
    // The size check is outside the lock; the cancel loop and clear run under the same lock as
    // trackTask and untrackTask.
    if (trackedTasks.size() == 0) {
      return;
    }
    synchronized (this) {
      for (int i = 0, count = trackedTasks.size(); i < count; i++) {
        CancelableTask task = trackedTasks.valueAt(i);
        if (task != null) {
          task.cancel();
        }
      }
      trackedTasks.clear();
    }
  }

  /**
   * Like finish, but dumps at warning level; none of the terminal methods require start to have
   * run.
   */
  protected void fail(String info, String detail) {
    checkCreatorThread();
    checkNotFinished();
    failure = new RuntimeException();

    state = STATE_FAILURE;
    trace.addMark(info);
    trace.finish(info);
    if (TaskTrace.isLoggable()) {
      trace.dump(detail, true);
    }
  }

  protected void finish(String info) {
    finish(info, "");
  }

  protected void finish(String info, String detail) {
    checkCreatorThread();
    checkNotFinished();
    failure = new RuntimeException();

    state = STATE_FINISHED;
    trace.addMark(info);
    trace.finish(info);
    if (TaskTrace.isLoggable()) {
      trace.dump(detail, true);
    }
  }

  protected void cancel(String info) {
    cancel(info, "");
  }

  protected void cancel(String info, String detail) {
    checkCreatorThread();
    checkNotFinished();
    failure = new RuntimeException();

    state = STATE_CANCELED;
    trace.addMark(info);
    trace.finish(info);
    if (TaskTrace.isLoggable()) {
      trace.dumpInfo(detail);
    }
  }

  public boolean isFinished() {
    switch (state) {
      case STATE_FAILURE:
      case STATE_FINISHED:
      case STATE_CANCELED:
        return true;
      default:
        return false;
    }
  }

  /**
   * A finished task, even one never started, returns silently; a second start on a live task
   * throws.
   */
  public final void start() {
    checkCreatorThread();
    if (isFinished()) {
      return;
    }
    if (state != STATE_PENDING) {
      throw new IllegalAccessError("already started! - " + state);
    }

    state = STATE_STARTED;
    onStart();
  }

  /**
   * Ignores null or already canceled workers; a worker under an existing id replaces the old one
   * without canceling it.
   */
  protected synchronized void trackTask(int would, CancelableTask worker) {
    if (worker == null || worker.isCanceled()) {
      return;
    }
    checkNotFinished();
    trackedTasks.put(would, worker);
  }

  protected synchronized void untrackTask(int would) {
    Log.d("jdoe", "untrackTask() called with: taskId = [" + would + "]");
    trackedTasks.delete(would);
  }

}
