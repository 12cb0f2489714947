package com.zaltatro.app;

/**
 * Watches the ringing call that CallIncoming announced and takes its notification down once the
 * call can no longer be answered. Every activity starts it, and only the first start in a process
 * creates the thread.
 */
public abstract class CallPoller {

	public static Thread thread;

	public static synchronized void start() {
		if (thread != null)
			return;
		thread = new Thread("CallPoller") {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(5000);
						CallIncoming.expire(System.currentTimeMillis());
					} catch (InterruptedException e) {
						return;
					} catch (Throwable e) {
						e.printStackTrace();
						Helper.reportError(e);
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
}
