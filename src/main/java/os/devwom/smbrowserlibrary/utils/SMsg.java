/*
 * Wraps android.util.Log for debug, warning and error messages. Its nested Trace logs the calling
 * class, method and line, but only while StaticInterface.cmds.getDebug() is true. Each trace
 * variant builds its text and picks a stack frame for printTrace. printTrace stamps the tag with
 * elapsed times and the thread id, then updates the shared prevCall timestamp.
 */
package os.devwom.smbrowserlibrary.utils;

import android.util.Log;

import os.devwom.smbrowserlibrary.base.StaticInterface;

public class SMsg {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	public static class Trace {

		/**
		 * Index into Thread.getStackTrace() that trace(Object) and trace(Class) read as their
		 * caller's frame; it is also the fallback base for the frame search.
		 */
		private static int STACK_DEPTH = 3;
		private static int STACK_SKIP = 3;
		private static final String CN = Trace.class.getCanonicalName();
		/**
		 * startMs gives the first elapsed figure in every tag; printTrace overwrites prevCall, so
		 * the second figure is the gap since the last trace from any thread.
		 */
		private static long startMs = System.currentTimeMillis();
		private static long prevCall = System.currentTimeMillis();

		public static void trace(Object o, String... args) {
			if (!StaticInterface.cmds.getDebug())
				return;

			String params = "";
			if (args != null)
				for (int i = 0; i < args.length; i++) {
					// Arguments are numbered by position, so args {"a","b"} give " P0: a P1: b".
					params += " P" + i + ": " + args[i];
				}
			StackTraceElement stackItem = Thread.currentThread()
					.getStackTrace()[STACK_DEPTH];

			printTrace(stackItem, ": " + o.toString() + params);
		}
		
		
		public static void bt() {
			if (!StaticInterface.cmds.getDebug())
				return;

			final StackTraceElement[] st = Thread.currentThread().getStackTrace();
			
			Log.i("BT_SM_TRACE (" + (System.currentTimeMillis() - startMs) + ")[" +Thread.currentThread().getId() + "]", "");
			// The depth counts only the frames the loop below prints, which skips the first
			// STACK_SKIP entries.
			Log.i("BT_SM_TRACE (" + (System.currentTimeMillis() - startMs) + ")[" +Thread.currentThread().getId() + "]", "-------------------- depth=" + (st.length - STACK_SKIP) + " --------------------");
			for (int i=STACK_SKIP; i<st.length; i++)
				printTrace("BT_", st[i], null);
			Log.i("BT_SM_TRACE (" + (System.currentTimeMillis() - startMs) + ")[" +Thread.currentThread().getId() + "]", "**************************************************************************");
		}

		public static void trace(Class<?> clazz, String... args) {
			if (!StaticInterface.cmds.getDebug())
				return;

			String params = "";
			if (args != null)
				for (int i = 0; i < args.length; i++) {
					params += " P" + i + ": " + args[i];
				}

			// Unlike printTrace, this tag carries raw epoch milliseconds, and prevCall is not
			// updated.
			Log.i("SM_TRACE (" + System.currentTimeMillis() + ")",
					clazz.getCanonicalName()
							+ ": "
							+ Thread.currentThread().getStackTrace()[STACK_DEPTH]
									.getLineNumber() + params);
		}

		private static void printTrace(StackTraceElement ste, String end) {
			printTrace(null, ste, end);
		}
		private static void printTrace(String start, StackTraceElement ste, String end) {
			String endText = end == null ? "" : end;
			String startText = start == null ? "" : start;
			final long now = System.currentTimeMillis(); 
			// Example: startMs 1000, prevCall 1400 and now 1500 give the tag "SM_TRACE (500 - 100
			// )[id]".
			Log.i(startText + "SM_TRACE (" + (now - startMs) + " - "+(now - prevCall)+" )[" +Thread.currentThread().getId() + "]",
					ste.getClassName() + ": " + ste.getMethodName() + ": "
							+ ste.getLineNumber() + endText);
			prevCall = now;
		}
		
		public static void trace(String... args) {
			if (!StaticInterface.cmds.getDebug())
				return;

			String params = "";
			if (args != null)
				for (int i = 0; i < args.length; i++) {
					params += " P" + i + ": " + args[i];
				}
			
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			
			// The frame just after the first one whose class name equals CN is taken as the
			// caller.
			int i;
			for (i=0;i<stack.length;i++)
				if (CN != null && CN.equals(stack[i].getClassName()))
					break;
			
			// If no frame matches, fall back so that i+1 equals STACK_DEPTH (3 - 1 + 1 = 3).
			if (i >= stack.length)
				i = STACK_DEPTH - 1;
			
			final StackTraceElement stackItem = stack[i+1];

			printTrace(stackItem, params);
		}
		public static void trace() {
			if (!StaticInterface.cmds.getDebug())
				return;

			
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			
			int i;
			for (i=0;i<stack.length;i++)
				if (CN != null && CN.equals(stack[i].getClassName()))
					break;
			
			if (i >= stack.length)
				i = STACK_DEPTH - 1;
			
			final StackTraceElement stackItem = stack[i+1];

			printTrace(stackItem, null);
		}
	}
}
