package com.velrinix.egil.xhelib;

import android.util.Log;

import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads a stream on its own thread into buffers of up to bufferSize bytes, queued for the
 * decoding thread. The queue is bounded: reading waits while it is full.
 */
public class BufferReader implements Runnable {
	private static final String TAG = "BufferReader";
	private static final int QUEUE_SIZE = 64;

	public static final class Buffer {
		private final byte[] data;
		private final int size;

		Buffer(byte[] data, int size) {
			this.data = data;
			this.size = size;
		}

		public byte[] getData() {
			return data;
		}

		public int getSize() {
			return size;
		}
	}

	private final int bufferSize;
	private final InputStream is;
	private final BlockingQueue<Buffer> queue = new ArrayBlockingQueue<Buffer>(QUEUE_SIZE);
	private volatile boolean stopRequested = false;
	private volatile boolean finished = false;

	public BufferReader(int bufferSize, InputStream is) {
		this.bufferSize = bufferSize;
		this.is = is;
	}

	@Override
	public void run() {
		try {
			while (!stopRequested) {
				byte[] data = new byte[bufferSize];
				int size = is.read(data);
				if (size < 0) {
					break;
				}
				if (size == 0) {
					continue;
				}
				Buffer buffer = new Buffer(data, size);
				while (!stopRequested && !queue.offer(buffer, 100, TimeUnit.MILLISECONDS)) {
					// full: wait for the decoder
				}
			}
		} catch (Exception e) {
			if (!stopRequested) {
				Log.w(TAG, "Reading stopped", e);
			}
		} finally {
			finished = true;
		}
	}

	/**
	 * The oldest filled buffer, or null when none is ready yet.
	 */
	public Buffer next() {
		return queue.poll();
	}

	/**
	 * True after stop(), or once the stream has ended or failed and every buffer has been handed
	 * out.
	 */
	public boolean isStopped() {
		return stopRequested || (finished && queue.isEmpty());
	}

	public void stop() {
		stopRequested = true;
	}
}
