package app.push;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {

	public final String prefix;

	public NamedThreadFactory(String name) {

		this.prefix = name.concat("-");
	}

	@Override
	public final Thread newThread(Runnable runnable) {

		// Wrapping the runnable in GuardedTask action 0 logs anything it throws instead of letting it
		// escape.
		Thread thread = new Thread(new GuardedTask(runnable,0));

		// Names take the form "prefix-" followed by the thread id.
		thread.setName(this.prefix + thread.getId());

		return thread;
	}
}
