package com.quatelin.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's log, written through java.util.logging.
 */
public class Log {
	public enum LogLevel {
		DEBUG(Level.FINE), WARNING(Level.WARNING), CRITICAL(Level.SEVERE);

		private final Level level;

		private LogLevel(Level level) {
			this.level = level;
		}
	}

	private static final Logger LOGGER = Logger.getLogger("com.quatelin");

	public static void globalLog(LogLevel level, String message) {
		LOGGER.log(level.level, message);
	}

	public static void globalLog(LogLevel level, Throwable t) {
		LOGGER.log(level.level, String.valueOf(t), t);
	}

	public static void globalLog(Throwable t) {
		globalLog(LogLevel.WARNING, t);
	}
}
