package elbelor.testutil;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once per test JVM and runs code on its thread.
 */
public class FxTest {
	private static boolean started = false;

	public static synchronized void start() {
		if (started) return;
		Platform.setImplicitExit(false);
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException e) {
			// already running
		}
		started = true;
	}

	public static <T> T call(Callable<T> c) throws Exception {
		start();
		FutureTask<T> task = new FutureTask<>(c);
		Platform.runLater(task);
		return task.get(60, TimeUnit.SECONDS);
	}

	public static void run(Runnable r) throws Exception {
		call(() -> { r.run(); return null; });
	}
}
