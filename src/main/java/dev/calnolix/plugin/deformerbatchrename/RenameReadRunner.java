/*
 * Runs one naming-index read at a time on a background executor and reports the result to a
 * ResultSink. The running flag admits a single request. activeProgress holds that request's dialog
 * so that a repeated request can focus it and close can dismiss it. finish resets both after
 * success, after failure, or when the task cannot be submitted.
 */
package dev.calnolix.plugin.deformerbatchrename;

import dev.calnolix.sdk.cubism.model.ModelNamingIndex;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class RenameReadRunner implements AutoCloseable {
	private final ExecutorService executor;
	private final ReadOperation operation;
	private final AtomicBoolean running = new AtomicBoolean();
	private final AtomicBoolean closed = new AtomicBoolean();
	private final AtomicReference<RenameReadProgress> activeProgress = new AtomicReference<>();

	RenameReadRunner(ReadOperation operation) {
		this(defaultExecutor(), operation);
	}

	RenameReadRunner(ExecutorService executor, ReadOperation operation) {
		this.executor = Objects.requireNonNull(executor, "executor");
		this.operation = Objects.requireNonNull(operation, "operation");
	}

	boolean requestRead(RenameReadProgress progress, ResultSink sink) {
		if (closed.get()) {
			return false;
		}
		// Only the caller that flips running from false to true proceeds; concurrent callers focus
		// the existing progress instead.
		if (!running.compareAndSet(false, true)) {
			var active = activeProgress.get();
			if (active != null) {
				active.focus();
			}
			return false;
		}
		activeProgress.set(progress);
		progress.show();
		progress.reading();
		try {
			executor.execute(() -> runRead(progress, sink));
			return true;
		} catch (ThreadDeath | VirtualMachineError fatal) {
			throw fatal;
		} catch (Throwable failure) {
			// A rejected submission, as after shutdownNow, closes the progress without telling the
			// sink; other submission errors reach failed.
			if (!(failure instanceof RejectedExecutionException)) {
				sink.failed(failure);
			}
			finish(progress);
			return false;
		}
	}

	boolean isRunning() {
		return running.get();
	}

	@Override
	public void close() {
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		executor.shutdownNow();
		var progress = activeProgress.getAndSet(null);
		if (progress != null) {
			progress.close();
		}
	}

	private void runRead(RenameReadProgress progress, ResultSink sink) {
		try {
			var index = operation.read();
			// A null index becomes an IllegalStateException, which the plugin reports as no model.
			if (index == null) {
				throw new IllegalStateException("The naming read returned no index.");
			}
			progress.preparing();
			sink.ready(index);
		} catch (ThreadDeath | VirtualMachineError fatal) {
			throw fatal;
		} catch (Throwable failure) {
			sink.failed(failure);
		} finally {
			// finish runs after ready or failed returns, so the progress closes only after the
			// sink has dispatched its result.
			finish(progress);
		}
	}

	private void finish(RenameReadProgress progress) {
		// compareAndSet leaves a newer request's progress in place, and it does nothing once close
		// has already cleared the field.
		activeProgress.compareAndSet(progress, null);
		progress.close();
		running.set(false);
	}

	private static ExecutorService defaultExecutor() {
		return Executors.newSingleThreadExecutor(task -> {
			var thread = new Thread(task, "calnolix-deformer-rename-read");
			// A daemon thread does not keep the JVM alive if the runner is never closed.
			thread.setDaemon(true);
			return thread;
		});
	}

	@FunctionalInterface
	interface ReadOperation {
		ModelNamingIndex read();
	}

	interface ResultSink {
		void ready(ModelNamingIndex index);

		void failed(Throwable failure);
	}
}
