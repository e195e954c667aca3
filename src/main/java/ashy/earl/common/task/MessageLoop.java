/*
 * Runs posted tasks one at a time for a Pump. It keeps two doubly linked lists that end in one
 * shared static sentinel node: a FIFO of immediate tasks (head/tail, time -1) and a list of
 * delayed tasks sorted by uptime (delayedHead). post and enqueue link a pooled TaskNode under the
 * loop's lock and ask the backend for a wakeup; the pump then calls nextWakeup, which unlinks and
 * runs a single task and returns when to call again. attach binds the loop to the calling thread's
 * thread-local, and quitSafely queues a final task that quits once earlier tasks have run.
 */
package ashy.earl.common.task;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageLoop extends Pump.Callback {
	private static boolean debug = false;
	/**
	 * Loop attached to each thread; it is set only by attach, which refuses a second loop on the
	 * same thread.
	 */
	private static final ThreadLocal<MessageLoop> currentLoop;
	private static final HashMap<Looper, MessageLoop> loopsByLooper;
	/**
	 * Every attached loop, mapped to a chained exception naming each thread that attached it;
	 * dumpAll iterates its keys.
	 */
	private static final HashMap<MessageLoop, RuntimeException> attachTraces;
	/**
	 * Shared end marker of every list in every loop; it points to itself, so reading its links
	 * never yields null.
	 */
	private static final TaskNode sentinel;
	private final Pump backend;
	private TaskNode head;
	private TaskNode tail;
	private TaskNode delayedHead;
	private boolean quit;
	/**
	 * Once set, enqueue rejects all tasks and post accepts only this task itself.
	 */
	private CancelableTask quitTask;

	static {
		currentLoop = new ThreadLocal();
		loopsByLooper = new HashMap<Looper, MessageLoop>();
		attachTraces = new HashMap<MessageLoop, RuntimeException>();
		sentinel = new TaskNode();
		sentinel.prev = sentinel;
		sentinel.next = sentinel;
	}

	public MessageLoop(Pump pump) {
		this.head = sentinel;
		this.tail = sentinel;
		this.delayedHead = sentinel;
		this.quit = false;
		this.backend = pump;
		pump.attach(this);
	}

	/**
	 * Prefers the loop attached to this thread, else the one for this thread's Looper, creating it
	 * on first use; returns null when the thread has neither.
	 */
	public static MessageLoop current() {
		MessageLoop loop = currentLoop.get();
		if (loop != null)
			return loop;
		return forLooper(Looper.myLooper());
	}

	public static void dumpAll(StringBuilder out) {
		List<MessageLoop> loopList;
		synchronized (attachTraces) {
			loopList = new ArrayList(attachTraces.keySet());
		}
		for (MessageLoop loop : loopList) {
			loop.dump(out);
			out.append('\n');
		}
	}

	private void dumpTasks(String tag) {
		Log.v("MessageLoop", "dumpTasks for " + this.backend + "-" + tag
				+ "---------------");
		TaskNode item = this.head;
        
		while (item != sentinel) {
			Log.v("MessageLoop", "  " + item.task.toString());
			item = item.next;
		}
		item = this.delayedHead;
		long now = SystemClock.uptimeMillis();
		while (item != sentinel) {
			Log.v("MessageLoop", "  [" + (item.time - now) + "ms] "
					+ item.task.toString());
			item = item.next;
		}
	}

	public static MessageLoop forLooper(Looper looper) {
		if (looper == null)
			return null;

		synchronized (loopsByLooper) {
			MessageLoop loop = loopsByLooper.get(looper);
			if (loop != null) {
				return loop;
			}
			loop = new MessageLoop(new Pump.LooperPump(looper));
			loopsByLooper.put(looper, loop);
			return loop;
		}

	}

	/**
	 * Inserts a delayed node in time order, after any nodes with the same time, so equal times run
	 * in post order. With times 10, 20, 30 queued, time 20 walks past 10 and 20 and lands before
	 * 30; time 40 reaches the last node and is appended; time 5 stops at the head and becomes the
	 * new head.
	 */
	private CancelableTask enqueue(CancelableTask task, long time, long now) {
		TaskNode item = TaskNode.obtain();
		item.time = time;
		item.task = task;
		item.loop = this;
		RuntimeException cause;
		synchronized (this) {
			// A pending quitTask also blocks delayed posts, so nothing can be scheduled after a
			// safe quit.
			if (!(this.quit || this.quitTask != null)) {
				if (task.putInQueue(item)) {
					insert:
					if (this.delayedHead != sentinel) {
						TaskNode tn = this.delayedHead;
						while (time >= tn.time) {
							TaskNode next = tn.next;
							if (next == sentinel) {
								tn.next = item;
								item.prev = tn;
								item.next = sentinel;
								break insert;
							}
							tn =  next;
						}
						if (this.delayedHead == tn) {
							this.delayedHead = item;
							item.prev = sentinel;
							item.next = tn;
							tn.prev = item;
						} else {  //延迟任务按照时间排序
							item.next = tn;
							item.prev = tn.prev;
							tn.prev.next = item;
							tn.prev = item;
						} 
					} else {
						this.delayedHead = item;
						item.prev = sentinel;
						item.next = sentinel;
					}
					if (debug)
						dumpTasks("postTaskAtTime");
					// Immediate tasks run before any delayed task, so the pump only needs the
					// delayed head's time when the immediate queue is empty.
					if (this.head != sentinel) {
                        //是否立即唤醒
						this.backend.scheduleWakeup(-2, now);
					} else {
						this.backend.scheduleWakeup(this.delayedHead.time, now);
					}
				} else {
					Log.w("MessageLoop", "post task [" + task
							+ "] already canceled!!!");
					item.recycle();
				}
				return task;
            
            }

			// Rejected tasks are still returned; the warning is logged outside the lock with a
			// stack trace of the caller.
			cause = new RuntimeException("post " + "task [" + task
					+ " on a dead loop");
		}
		Log.w("MessageLoop", cause.getMessage(), cause);
		return task;
	}

	public static MessageLoop newNamed(String tag) {
		if (TextUtils.isEmpty(tag)) {
			throw new NullPointerException("name is null!");
		}
		return new MessageLoop(new Pump.SingleThreadPump(tag));
	}

	public static MessageLoop prepare(String tag) {
		return newNamed(tag);
	}

	public static MessageLoop newWithId(String tag, int id) {
		return new MessageLoop(new Pump.MultiThreadPump(tag, id));
	}

	@Override
	void attach(Pump pump) {
		ThreadLocal tl = currentLoop;
		// Throws if this thread already has any loop attached, even this same one.
		MessageLoop theOtherLoop = (MessageLoop) tl.get();
		if (theOtherLoop != null) {
			throw new IllegalStateException("Current " + "thread["
					+ Thread.currentThread() + "has " + "already attached loop["
					+ theOtherLoop + ",can 't attach " + "another loop["
					+ this + "!!!");
		} else {
			synchronized (attachTraces) {
				RuntimeException exc = attachTraces
						.get(this);
				exc = exc != null
						? new RuntimeException(Thread.currentThread().getName(), exc)
						: new RuntimeException(Thread.currentThread().getName());
				attachTraces.put(this, exc);
			}
			currentLoop.set(this);
		}
	}

	// Returns -1 when nothing is pending, -2 to run again at once, else the next wakeup time.
	@Override
	long nextWakeup() {
		TaskNode p;
		long nextTime = -1L;
		synchronized (this) {
			// After quit, queued tasks are left unrun.
			if (this.quit)
				return -1L;
			// One call runs at most one task. Immediate tasks are taken first, returning -2 while
			// more remain. Otherwise a delayed head that is due is taken, and one still in the
			// future is returned as the wakeup time without running anything.
			p = this.head;
			if (p != sentinel) {
				this.head = p.next;
				if (this.head == sentinel) {
					this.tail = sentinel;
					if (this.delayedHead != sentinel) {
						nextTime = this.delayedHead.time;
					}
				} else {
					nextTime = -2L;
				}
				this.head.prev = sentinel;
			} else {
				if (this.delayedHead == sentinel)
					return -1L;
				long now = SystemClock.uptimeMillis();
				p = this.delayedHead;
				if (p.time > now)
					return p.time;
				this.delayedHead = p.next;
				// wake up for the next delayed task
				this.delayedHead.prev = sentinel;
				if (this.delayedHead != sentinel) {
					nextTime = this.delayedHead.time;
				}
			}
			if (debug)
				dumpTasks("doWork");
		}
		CancelableTask task = p.task;
		// Unlinks the node, so a later removeItem on the same node is a no-op. The node goes back to
		// the pool only once the task has let go of it: a task canceled meanwhile still holds it for
		// removeItem, so it must not be handed to another post.
		p.prev = sentinel;
		p.next = sentinel;
		if (task.putInQueue(null)) {
			p.recycle();
			task.run();
		}
		return nextTime;
	}

	public void dump(StringBuilder out) {
		synchronized (this) {
			out.append("dumpTasks for ");
			out.append(this.backend);
			out.append("-------\n");
			TaskNode item = this.head;
			while (item != sentinel) {
				out.append("  ");
				out.append(item.task.toString());
				out.append('\n');
				item = item.next;
				// Stops a list once the builder passes 102400 characters.
				if (out.length() > 102400L) {
					out.append("\nToo many task, result too big!!!\n");
					break;
				}
			}
			item = this.delayedHead;
			long now = SystemClock.uptimeMillis();
			while (item != sentinel) {
				out.append("  [");
				out.append(item.time - now);
				out.append("ms] ");
				out.append(item.task.toString());
				out.append('\n');
				item = item.next;
				if (out.length() > 102400L) {
					out.append("\nToo many task, result too big!!!\n");
					break;
				}
			}
			// Dumping also re-arms the backend wakeup from the current queues.
			if (this.head != sentinel) {
				this.backend.scheduleWakeup(-2, now);
			} else {
				item = this.delayedHead;
				if (item != sentinel) {
					this.backend.scheduleWakeup(item.time, now);
				}
			}
			this.backend.dump3(out);
		}
	}

    //post task 添加到队列尾部
	public CancelableTask post(final CancelableTask task) {
		TaskNode item = TaskNode.obtain();
		item.time = -1;
		item.task = task;
		item.loop = this;
		RuntimeException cause;
		synchronized (this) {
			// The quitTask itself passes here while quitTask is set, which is how quitSafely
			// enqueues it behind every earlier post.
			if (!this.quit
					&& (this.quitTask == null || this.quitTask == task)) {
				if (task.putInQueue(item)) {
					if (this.head == sentinel) {
						this.head = item;
						this.tail = item;
						item.prev = sentinel;
						item.next = sentinel;
					} else {
						if (this.tail != sentinel) {
							item.prev = this.tail;
							item.next = sentinel;
							this.tail.next = item;
							this.tail = item;
						} else {
							throw new IllegalStateException(
									"Something wrong!");
						}
					}
					if (debug)
						dumpTasks("postTask");
					this.backend.scheduleWakeup(-2,
							SystemClock.uptimeMillis());
				} else {
					Log.w("MessageLoop", "post task [" + task
							+ "] already canceled!!!");
					item.recycle();
				}
				return task;
			} else {
				cause = new RuntimeException("post task [" + task
						+ " on a dead loop");
			}
		}
		Log.w("MessageLoop", cause.getMessage(), cause);
		return task;
	}

	public CancelableTask postTask(CancelableTask task) {
		return post(task);
	}

	public CancelableTask postTaskDelayed(CancelableTask task, long delayMillis) {
		return postDelayed(task, delayMillis);
	}

	public CancelableTask postAtTime(CancelableTask task, long uptimeMillis) {
		long now = SystemClock.uptimeMillis();
		return enqueue(task, uptimeMillis, now);
	}

	/**
	 * Negative delays clamp to 0, and the delay becomes an absolute uptime, e.g. delay 50 at now
	 * 1000 gives 1050. postAtTime passes its time unchanged, so a past time runs on the next pass.
	 */
	public CancelableTask postDelayed(CancelableTask task, long delayMillis) {
		long now = SystemClock.uptimeMillis();
		if (delayMillis < 0)
			delayMillis = 0;
		delayMillis += now;
		return enqueue(task, delayMillis, now);
	}

	/**
	 * Stops at once: queued tasks stay unrun because nextWakeup returns -1 after this.
	 */
	public synchronized void quit() {
		if (this.quit) {
			return;
		}
		this.quit = true;
		this.backend.quit();
	}

	/**
	 * Only the first call creates and posts the quit task; later calls return.
	 */
	public void quitSafely() {
		CancelableTask task;
		synchronized (this) {
			if (this.quitTask != null) {
				return;
			}
			this.quitTask = new CancelableTask() {

				@Override
				public void run() {
					MessageLoop.this.quit();
				}
			};
			task = this.quitTask;
		}
		post(task);
	}

	/**
	 * Unlinks a node from whichever list its time marks it for (-1 means immediate), fixes head,
	 * tail or delayedHead, then resets its links and returns it to the pool.
	 */
	void removeItem(TaskNode item) {
		if (item == null) {
			return;
		}

		synchronized (this) {
			if (item.prev == sentinel && item.next == sentinel)
				return;
			if (item.time == -1) {
				if (item == this.head) {
					this.head = item.next;
				}
				if (item == this.tail) {
					this.tail = item.prev;
				}
				if (item.prev != sentinel) {
					item.prev.next = item.next;
				}
				if (item.next != sentinel) {
					item.next.prev = item.prev;
				}
			} else {
				if (item == this.delayedHead) {
					this.delayedHead = item.next;
				}
				if (item.prev != sentinel) {
					item.prev.next = item.next;
				}
				if (item.next != sentinel) {
					item.next.prev = item.prev;
				}
			}

			if (debug)
				dumpTasks("removeItem");
		}
		item.prev = sentinel;
		item.next = sentinel;
		item.recycle();
	}

	/**
	 * Pooled list node; obtain does not clear fields, so every caller sets time, task and loop
	 * itself.
	 */
	static class TaskNode {
		private static final Object poolLock = new Object();
		private static TaskNode pool;
		private static int poolSize;
		private TaskNode nextFree;
		long time;
		CancelableTask task;
		MessageLoop loop;
		TaskNode prev;
		TaskNode next;

		static TaskNode obtain() {
			Object localObject = poolLock;
			TaskNode node;
			synchronized (localObject) {
				node = pool;
				if (node != null) {
					pool = node.nextFree;
					node.nextFree = null;
					--poolSize;
				} else {
					node = new TaskNode();
				}
			}
			return node;
		}

		/**
		 * Pushes onto a LIFO free list of at most 50 nodes; beyond that the node is left for
		 * garbage collection.
		 */
		void recycle() {
			Object localObject = poolLock;
			synchronized (localObject) {
				if (poolSize <50) {
					this.nextFree = pool;
					pool = this;
					++poolSize;
				}
			}
		}
	}//TaskNode
}
