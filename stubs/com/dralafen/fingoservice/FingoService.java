// Stand-in for the Fingo service app, which is not part of this project: it shares a video
// frame, events and messages through files in one folder.
package com.dralafen.fingoservice;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class FingoService extends IFingoService.Stub {
	public static final int BLOCK_SIZE = 64, BLOCK_COUNT = 4;
	private final File dir;
	private final ByteBuffer video, events;

	public FingoService(File dir) throws IOException {
		this.dir = dir;
		video = map("FingoVideoFrame", 640 * 480 * 2);
		events = map("FingoSharedEvent", 12 + BLOCK_SIZE * BLOCK_COUNT);
		events.putInt(0, BLOCK_SIZE).putInt(4, BLOCK_COUNT);
	}

	private ByteBuffer map(String name, int size) throws IOException {
		try (RandomAccessFile file = new RandomAccessFile(new File(dir, name), "rw")) {
			file.setLength(size);
			return file.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, size).order(ByteOrder.nativeOrder());
		}
	}

	public ParcelFileDescriptor getFD(String name) {
		File file = new File(dir, name);
		try {
			return file.exists() ? ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE) : null;
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public ParcelFileDescriptor getFDForSharedEvent(String name) {
		return getFD(name);
	}

	public void putFrame(byte[] pixels) {
		video.position(0).put(pixels);
	}

	public void postEvent(byte[] event) {
		int written = events.getInt(8);
		int start = 12 + written % BLOCK_COUNT * BLOCK_SIZE;
		events.position(start).put(new byte[BLOCK_SIZE]).position(start).put(event);
		events.putInt(8, written + 1);
	}

	public void sendMessage(byte[] message) throws IOException {
		try (FileOutputStream queue = new FileOutputStream("/tmp/FingoMsgQueue")) {
			queue.write(ByteBuffer.allocate(4 + message.length).order(ByteOrder.nativeOrder())
					.putInt(message.length).put(message).array());
		}
	}
}
