package com.veldetix.sdk.packet;

import android.os.Handler;
import android.os.Looper;

import com.veldetix.sdk.etc.AFGlobal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends packets: addPacket queues one for the processor's own thread and answers its handler on
 * the main thread; processPacket sends on the caller's thread and answers there.
 */
public class AFHttpPacketProcessor {
	/**
	 * One shared processor with one daemon thread, so queued packets run one at a time in order.
	 * The thread does not keep the process alive.
	 */
	private static AFHttpPacketProcessor instance = new AFHttpPacketProcessor();

	private ExecutorService queue = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "AFHttpPacketProcessor");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static AFHttpPacketProcessor getInstance() { return instance; }

	public void addPacket(final AFHttpPacket packet) {
		queue.execute(new Runnable() {
			public void run() {
				packet.process();
				// The handler and the exception listener always run on the main thread, after
				// process() has written the packet's results on the worker thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						onFinish(packet);
					}
				});
			}
		});
	}

	/**
	 * Blocks the caller for the whole call. On the main thread Android refuses the network call,
	 * and the packet fails with its own error code.
	 */
	public void processPacket(AFHttpPacket packet) {
		packet.process();
		onFinish(packet);
	}

	@SuppressWarnings("unchecked")
	private void onFinish(AFHttpPacket packet) {
		// The error is reported before the handler sees the packet.
		if (packet.exception != null) {
			AFGlobal.onExceptionCaught(packet.exception);
		}
		if (packet.handler != null) {
			packet.handler.onFinish(packet);
		}
	}
}
