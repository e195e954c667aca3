/*
 * Collects timestamped labels from any thread for one job and logs them as a timeline. addMark
 * appends a mark until finish freezes the trace and stamps its finish time. dump prints a header
 * with the span from first to last mark, then each mark with its gap from the previous one and its
 * thread id. After each mark it flushes any attached traces that had finished by then.
 */
package ashy.earl.common.task;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class TaskTrace {
	private static final Thread MAIN_THREAD;
	private static boolean forceLog = false;
	private static FinishTimeComparator comparator = new FinishTimeComparator();

	private List<Mark> marks = new ArrayList<Mark>();
	private LinkedList<TaskTrace> pendingMarks;
	private final String tag;
	private boolean finished;
	private String endLabel;
	private long finishTime;
	static {
		Looper mainLooper = Looper.getMainLooper();
		MAIN_THREAD = mainLooper.getThread();
	}

	public TaskTrace(String tag) {
		this.tag = tag;
	}

	static long finishTimeOf(TaskTrace task) {
		return task.finishTime;
	}

	/**
	 * Span between the first and last mark, e.g. marks at 100, 130 and 250 give 150; no marks give
	 * 0.
	 */
	private long totalDuration() {
		int markCount = marks.size();
		if (markCount == 0) {
			return 0L;
		} else {
			long startTime = marks.get(0).time;
			long finishTime = marks.get(markCount - 1).time;
			return finishTime - startTime;
		}
	}

	private void flushMarksBefore(LinkedList<TaskTrace> markList, long time, String heading,
			boolean warning) {
		// Expects the list sorted by finish time, as finish sorts it; dumps and removes traces
		// finished at or before time, stopping at the first later one.
		if (markList == null || markList.isEmpty()) {
			return;
		}

		TaskTrace first = markList.getFirst();
		if (first.finishTime > time) {
			return;
		}

		while (!markList.isEmpty()) {
			TaskTrace trace = markList.getFirst();
			if (trace.finishTime > time) {
				break;
			}
			trace.dump(heading + "...", warning);
			markList.pollFirst();
		}
		return;
	}

	public static boolean isLoggable() {
		return forceLog || Logger.isLoggable("Job", Log.DEBUG);
	}

	public void addMark(String info) {
		// The timestamp is taken before the lock, so marks racing from several threads may be
		// stored slightly out of time order.
		Mark mark = new Mark(Thread.currentThread().getId(), info, SystemClock.uptimeMillis());
		synchronized (this) {
			if (finished) {
				Logger.warnFormat("MarkTracker", "add mark after finished, mark:%s", info);
				return;
			}
			marks.add(mark);
		}
	}

	public void finish(String info) {
		synchronized (this) {
			// Only the first finish counts; a repeat keeps the first finish time and label.
			if (finished) {
				Logger.warn(tag, "already finished!");
				return;
			}
			finished = true;
			finishTime = SystemClock.uptimeMillis();
		}
		this.endLabel = info;
		LinkedList<TaskTrace> pendings = this.pendingMarks;
		if (pendings != null) {
			Collections.sort(pendings, comparator);
		}
	}

	public void dumpInfo(String heading) {
		dump(heading, false);
	}

	public void dump(String heading, boolean warning) {
		long duration = totalDuration();
		String format = "%s(%-4d ms) %s";
		String message = String.format(Locale.CHINA, format, heading, duration, endLabel);
		if (warning) {
			Logger.error(tag, message);
		} else {
			Logger.info(tag, message);
		}
		if (marks.isEmpty()) {
			return;
		}
		Mark mark = marks.get(0);
		// Starting from the first mark's time makes its gap +0; marks at 100, 130 and 250 print
		// +0, +30 and +120.
		long lastMarkTime = mark.time;
		LinkedList<TaskTrace> markList = pendingMarks;
		if (markList != null && !markList.isEmpty()) {
			// Works on a copy so flushing does not consume the stored list, and a later dump shows
			// the same traces.
			markList = new LinkedList<TaskTrace>(pendingMarks);
		} else {
			markList = null;
		}
		for (Mark mark2 : marks) {
			long time = mark2.time;
			format = "%s(+%-4d) [%-4d] %s";
			message = String.format(Locale.CHINA, format, heading, time - lastMarkTime, mark2.threadId, mark2.label);
			if (warning) {
				Logger.warn(tag, message);
			} else {
				Logger.debug(tag, message);
			}
			flushMarksBefore(markList, time, heading, warning);
			lastMarkTime = time;
		}
	}

	public static class Mark {
		public final long threadId;
		public final long time;
		public final String label;

		private Mark(long threadId, String label, long time) {
			this.threadId = threadId;
			this.label = label;
			this.time = time;
		}
	}

	private static class FinishTimeComparator implements Comparator {

		@Override
		public int compare(Object lhso, Object rhso) {
			TaskTrace lhs = (TaskTrace) lhso;
			TaskTrace rhs = (TaskTrace) rhso;
			return compareFinishTime(lhs, rhs);
		}

		public int compareFinishTime(TaskTrace lhs, TaskTrace rhs) {
			long lhsTime = finishTimeOf(lhs);
			long rhsTime = finishTimeOf(rhs);
			int result = (int) (lhsTime - rhsTime);
			return result;
		}
	}
}
