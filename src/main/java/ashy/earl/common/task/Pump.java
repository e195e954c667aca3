/*
 * Drives a Callback's work from one of three wake sources: a pool of plain threads, one dedicated
 * thread, or an Android Looper's Handler. attach stores the Callback, then starts the threads or
 * registers on the looper. Each worker asks nextWakeup when work is next due (-1 none, -2 now,
 * otherwise an uptimeMillis deadline) and waits until then. scheduleWakeup pulls the pending wake
 * time earlier and wakes waiters. quit sets quitting so the loops exit. The Callback object is
 * also the monitor that guards quitting and wakeupTime.
 */
package ashy.earl.common.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.StringBuilderPrinter;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class Pump {
    /**
     * Set by attach before any worker starts. It is also the lock the subclasses hold around
     * quitting and wakeupTime.
     */
    protected Callback callback;

    void attach(Callback c) {
        callback = c;
    }

    /** 唤醒 */
    abstract void scheduleWakeup(long wakeupTime, long now);

    /**
     * Stops the pump; after this, scheduleWakeup only logs a warning and returns.
     */
    abstract void quit();

    /**
     * Appends the pending wake time, formatted by formatWakeup, to a diagnostic dump.
     */
    public abstract void dump3(StringBuilder builder);

    /**
     * Work source a pump drives. nextWakeup is called outside the lock each time a worker wakes,
     * and its answer decides how long the worker waits.
     */
    abstract static class Callback {
        /** 下次唤醒时间：-1 表示不需要唤醒，-2 表示立即唤醒 */
        abstract long nextWakeup();

        /**
         * Called on the running thread (once per worker thread, or on the looper thread) before
         * its first nextWakeup, handing the callback its pump.
         */
        abstract void attach(Pump pump);

    }

    public static class MultiThreadPump extends Pump implements Runnable {
        /**
         * Every thread runs this same Runnable and shares wakeupTime, so a single notify may
         * release several waiters.
         */
        private final Thread[] threads;

        private boolean quitting; // guarded by callback
        /**
         * Earliest deadline any worker waits for, in uptimeMillis; Long.MAX_VALUE means wait with
         * no timeout.
         */
        private long wakeupTime = Long.MAX_VALUE;

        /**
         * Creates nThread threads named name_0, name_1 and so on; they are not started until
         * attach.
         */
        public MultiThreadPump(String name, int nThread) {
            super();
            final Thread[] threads = new Thread[nThread];
            for (int i = 0; i < nThread; i++)
                threads[i] = new Thread(this, name + "_" + i);
            this.threads = threads;
        }

        @Override
        public void dump3(StringBuilder log) {
            log.append("  pump mWeakupTime:").append(formatWakeup(wakeupTime)).append('\n');
        }

        @Override
        void quit() {
            quitting = true;
            // notifyAll needs the caller to hold the Callback monitor; it wakes every waiting
            // worker so each one sees quitting.
            callback.notifyAll();
        }

        @Override
        void attach(Callback c) {
            super.attach(c);
            // Threads start only after callback is set, because run reads it at once.
            for (Thread thread : threads) {
                thread.start();
            }
        }

        /** 唤醒 */
        @Override
        void scheduleWakeup(long wakeupTime, long now) {
            if (quitting) {
                Log.w("MultiThreadPump", threads[0] + " wakeupLocked after quiting!!!");
                return;
            }
            // -1 means no new work, so the current deadline stands.
            if (-1L == wakeupTime) {
                return;
            }
            // -2 is turned into now, which beats any future deadline and so always notifies unless
            // an earlier time is already set.
            if (-2L == wakeupTime) {
                wakeupTime = now;
            }

            // Only an earlier deadline needs a notify. For example, with workers waiting until
            // 1000, a request for 800 lowers wakeupTime to 800 and wakes them to recompute their
            // timeout; a request for 1200 changes nothing.
            if (wakeupTime < this.wakeupTime) {
                this.wakeupTime = wakeupTime;
                callback.notifyAll();
            }
        }

        @Override
        public void run() {
            final Callback c = callback;
            c.attach(this);
            // Outer loop: clear the deadline, ask the callback for its next wake time, then wait
            // until that time is due or an earlier one is scheduled.
            while (true) {
                synchronized (c) {
                    if (quitting) {
                        break;
                    }
                    // Reset before nextWakeup, so a scheduleWakeup made during that call lowers it
                    // from infinity and is not lost.
                    wakeupTime = Long.MAX_VALUE;
                }

                // Called without the lock, so other threads can schedule wakeups while it runs.
                final long nextWakeup = c.nextWakeup();

                // The timeout is recomputed after every wake, since wait returns on notify, on
                // timeout or spuriously.
                while (true) {
                    final long now = SystemClock.uptimeMillis();
                    synchronized (c) {
                        if (quitting) {
                            return;
                        }
                        long timeout;
                        if (-2L == nextWakeup) {
                            // 需要立即执行当前任务
                            break;
                        } else if (-1L == nextWakeup) {
                            // The callback has no deadline of its own, so wait on whatever
                            // scheduleWakeup set, or forever if nothing was set.
                            timeout = wakeupTime == Long.MAX_VALUE ? Long.MAX_VALUE : wakeupTime - now;
                        } else if (nextWakeup >= 0) {
                            // Take the earlier of the callback's deadline and a scheduled one. For
                            // example, now=100, nextWakeup=150 and wakeupTime=MAX give wakeupTime
                            // 150 and a 50 ms wait.
                            if (nextWakeup < wakeupTime) {
                                wakeupTime = nextWakeup;
                                timeout = nextWakeup - now;
                            } else {
                                timeout = wakeupTime - now;
                            }
                        } else {
                            throw new IllegalStateException("nextWakeup < 0 : " + nextWakeup);
                        }

                        try {
                            if (timeout == Long.MAX_VALUE) {
                                c.wait();
                            } else if (timeout > 0L) {
                                c.wait(timeout);
                            } else {
                                // Deadline reached or passed: leave the inner loop and call
                                // nextWakeup again.
                                break;
                            }
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "ThreadsPump-" + threads[0].getName();
        }
    }

    /**
     * Same wait loop as MultiThreadPump, driven by one named thread.
     */
    static class SingleThreadPump extends Pump implements Runnable {
        private final Thread thread;

        private boolean quitting; // guarded by callback
        private long wakeupTime = Long.MAX_VALUE;

        public SingleThreadPump(String tag) {
            super();
            // Created here but started only in attach, once callback is set.
            thread = new Thread(this, tag);
        }

        @Override
        public void dump3(StringBuilder log) {
            log.append("  pump mWeakupTime:").append(formatWakeup(wakeupTime)).append('\n');
        }

        @Override
        void quit() {
            quitting = true;
            callback.notifyAll();
        }

        @Override
        void attach(Callback c) {
            super.attach(c);
            thread.start();
        }

        /** 唤醒 */
        @Override
        void scheduleWakeup(long wakeupTime, long now) {
            if (quitting) {
                Log.w("SingleThreadPump", thread + " wakeupLocked after quiting!!!");
                return;
            }
            if (-1L == wakeupTime) {
                return;
            }
            if (-2L == wakeupTime) {
                wakeupTime = now;
            }

            if (wakeupTime < this.wakeupTime) {
                this.wakeupTime = wakeupTime;
                callback.notifyAll();
            }
        }

        @Override
        public void run() {
            final Callback c = callback;
            c.attach(this);
            while (true) {
                synchronized (c) {
                    if (quitting) {
                        break;
                    }
                    // Cleared under the lock before asking nextWakeup, as in the multi-thread
                    // pump, so a concurrent scheduleWakeup is kept.
                    wakeupTime = Long.MAX_VALUE;
                }

                final long nextWakeup = c.nextWakeup();

                while (true) {
                    final long now = SystemClock.uptimeMillis();
                    synchronized (c) {
                        if (quitting) {
                            return;
                        }
                        long timeout;
                        if (-2L == nextWakeup) {
                            // 需要立即执行当前任务
                            break;
                        } else if (-1L == nextWakeup) {
                            timeout = wakeupTime == Long.MAX_VALUE ? Long.MAX_VALUE : wakeupTime - now;
                        } else if (nextWakeup >= 0) {
                            if (nextWakeup < wakeupTime) {
                                wakeupTime = nextWakeup;
                                timeout = nextWakeup - now;
                            } else {
                                timeout = wakeupTime - now;
                            }
                        } else {
                            throw new IllegalStateException("nextWakeup < 0 : " + nextWakeup);
                        }

                        try {
                            if (timeout == Long.MAX_VALUE) {
                                c.wait();
                            } else if (timeout > 0L) {
                                c.wait(timeout);
                            } else {
                                break;
                            }
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "threadPump-" + thread.getName();
        }
    }

    /**
     * Runs the callback on an Android Looper thread. Instead of blocking, it posts a Handler
     * message for each deadline and does the work in handleMessage.
     */
    static class LooperPump extends Pump implements Handler.Callback {
        private final Handler handler;

        private boolean quitting; // guarded by callback

        /**
         * Deadline of the earliest wake message believed pending; Long.MAX_VALUE means none.
         */
        private long wakeupTime = Long.MAX_VALUE;
        /**
         * Counts wake messages sent but not yet handled. Past 50, every queued wake message is
         * removed and the count reset, which bounds duplicates.
         */
        private AtomicInteger pendingCount = new AtomicInteger();

        LooperPump(Looper looper) {
            super();
            this.handler = new Handler(looper, this);
        }

        @Override
        public void dump3(StringBuilder log) {
            log.append("  pump mWeakupTime:").append(formatWakeup(wakeupTime)).append('\n');
            handler.getLooper().dump(new StringBuilderPrinter(log), "   ");
        }

        @Override
        void quit() {
            quitting = true;
            // Drops queued wake messages; there is no notifyAll because nothing waits on the
            // monitor here.
            handler.removeMessages(MSG);
        }

        @Override
        void attach(Callback c) {
            super.attach(c);

            // The callback must attach on the looper thread: directly if already there, otherwise
            // posted at the front of the queue so it runs before any wake message.
            if (handler.getLooper() == Looper.myLooper()) {
                c.attach(this);
            } else {
                handler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        c.attach(LooperPump.this);
                    }
                });
            }
        }

        /** 唤醒 */
        @Override
        void scheduleWakeup(long wakeupTime, long now) {
            if (quitting) {
                Log.w("LooperPump", handler.getLooper().getThread() + " wakeupLocked after quiting!!!");
                return;
            }
            if (-1L == wakeupTime) {
                return;
            }
            if (-2L == wakeupTime) {
                // A wake message for now or earlier is already pending, so none is sent.
                if (this.wakeupTime <= now) {
                    return;
                }
                this.wakeupTime = now;
                // For example, the 51st unhandled send clears all queued wake messages first, so
                // only this new one remains.
                int pending = pendingCount.incrementAndGet();
                if (pending > 50) {
                    pendingCount.set(0);
                    handler.removeMessages(MSG);
                }
                handler.sendEmptyMessageAtTime(MSG, now);
                return;
            }

            // Only a deadline earlier than the pending one sends a message; a later one is covered
            // because handleMessage asks nextWakeup again.
            if (wakeupTime < this.wakeupTime) {
                this.wakeupTime = wakeupTime;

                int pending = pendingCount.incrementAndGet();
                if (pending > 50) {
                    pendingCount.set(0);
                    handler.removeMessages(MSG);
                }
                handler.sendEmptyMessageAtTime(MSG, wakeupTime);
            }
        }

        /**
         * The what code of every wake message this pump sends and removes.
         */
        private static final int MSG = 123456;

        /** Message Loop Callback */
        @Override
        public boolean handleMessage(Message msg) {
            // Matches the increment made when this message was sent.
            pendingCount.decrementAndGet();

            final long now = SystemClock.uptimeMillis();
            final Callback c = callback;
            do {
                synchronized (c) {
                    if (quitting) {
                        break;
                    }
                    // Clear the deadline only if it has passed, so a still-future message keeps
                    // blocking later duplicates in scheduleWakeup.
                    if (wakeupTime <= now) {
                        wakeupTime = Long.MAX_VALUE;
                    }
                }

                final long nextWakeup = c.nextWakeup();
                // Nothing more to do; return to the looper until the next message.
                if (-1L == nextWakeup) {
                    break;
                }
                // Time after the callback ran, used both for the time slice and for rescheduling.
                long afterNow = SystemClock.uptimeMillis();
                // Immediate work keeps looping inside one message while under 3 ms since the
                // message began. For example, with now=100, afterNow=102 loops again, while
                // afterNow=104 posts a fresh message so other looper messages get a turn.
                if (-2L == nextWakeup) {
                    // 需要立即执行当前任务
                    if (afterNow - now < 3L) {
                        continue;
                    } else {
                        /*
                         * 执行超过3ms，退出当前消息并重新安排消息，让出CPU Time
                         */
                        synchronized (c) {
                            scheduleWakeup(afterNow, afterNow);
                        }
                        break;
                    }
                } else if (nextWakeup >= 0) {
                    synchronized (c) {
                        // Future deadline: post a delayed message instead of blocking the looper.
                        scheduleWakeup(nextWakeup, afterNow);
                    }
                    break;
                } else {
                    throw new IllegalStateException("nextWakeup < 0 : " + nextWakeup);
                }
            } while (true);
            // Always reports the message as handled.
            return true;
        }

        @Override
        public String toString() {
            return "looperPump-" + handler.getLooper().getThread().getName();
        }
    }

    /**
     * Renders a wake time for dumps: -1 or MAX as never, -2 as now, otherwise the offset from
     * uptimeMillis. For example, 1500 at uptime 1000 gives 500ms later.
     */
    static String formatWakeup(long wakeupTime) {
        if (-1L == wakeupTime || Long.MAX_VALUE == wakeupTime) {
            return "never";
        } else if (-2L == wakeupTime) {
            return "now";
        } else {
            return wakeupTime - SystemClock.uptimeMillis() + "ms later";
        }
    }
}
