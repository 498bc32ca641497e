/*
 * Helpers shared by the tests. They keep a copy of everything written to System.out, read
 * Robolectric's captured log, reset singletons through reflection, and run the main looper until a
 * condition holds or a time has passed. Tests call captureOut first, so that out() holds only
 * their own output.
 */
package com.zm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/** What the tests share: the game's main looper and the lines that the native stand-ins print. */
public final class Host {
	/**
	 * Kept so that captured output still reaches the console.
	 */
	private static final PrintStream ORIGINAL = System.out;
	private static ByteArrayOutputStream sOut = new ByteArrayOutputStream();

	/** Starts a fresh record of System.out, still echoed to the console. */
	public static void captureOut() {
		sOut = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				ORIGINAL.write(b);
				// Writes lock Host.class, the same lock the static synchronized out() takes, so a
				// read never interleaves with a write from another thread.
				synchronized (Host.class) {
					sOut.write(b);
				}
			}
		}, true, StandardCharsets.UTF_8));
	}

	public static synchronized String out() {
		return sOut.toString(StandardCharsets.UTF_8);
	}

	/** The messages logged under this tag, a line each. */
	public static String log(String tag) {
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// One message per line, in logged order.
			sb.append(item.msg).append('\n');
		}
		return sb.toString();
	}

	/** Drops the singletons of these classes, as a new process of the game would start without them. */
	public static void fresh(Class<?>... classes) throws ReflectiveOperationException {
		for (Class<?> c : classes) {
			// Each class must declare a static field named mInstance, or NoSuchFieldException is
			// thrown.
			Field instance = c.getDeclaredField("mInstance");
			instance.setAccessible(true);
			// The target is null because the field is static.
			instance.set(null, null);
		}
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// fail throws, so on timeout the loop ends here.
				fail("timed out waiting for " + what);
			}
			// Idling runs the queued main-looper messages, where callbacks are delivered; the
			// short sleep lets background threads progress between checks.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the main looper for a while, for what must not happen. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// Unlike await, it always waits the full time, so a test can check that something did not
		// happen.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
