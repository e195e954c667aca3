package app.callnum;

import java.time.format.DateTimeFormatter;

public abstract class LogTimeFormat {
	/**
	 * DateTimeFormatter is immutable and thread-safe, so this one shared instance serves every
	 * thread.
	 */
	public static final DateTimeFormatter timestampFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
}
