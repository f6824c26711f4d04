/*
 * Checks under Robolectric that FingoData binds to a local FingoService and reads the data the
 * service shares through files in a temporary folder. The data covers a video frame, a ring of
 * events and length-prefixed messages. It also checks that unbinding happens once and that an
 * activity is started. Each test builds a fresh service in setUp, then calls connect(), which must
 * run before data can be read.
 */
package com.dralafen.fingodataplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import com.dralafen.fingoservice.FingoService;

import java.io.File;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class FingoDataTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private Activity activity;
	private ShadowApplication application;
	private FingoService service;
	private final FingoData data = new FingoData();

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		application = shadowOf(activity.getApplication());
		// The constructor creates and sizes both mapped files in the folder, so a test that
		// removes one must do it after setUp and before connect.
		service = new FingoService(folder.getRoot());
	}

	private void connect() {
		// Registers the service as the binder returned for that component name, so the bind made
		// by data.start() receives it.
		application.setComponentNameAndServiceForBindService(new ComponentName(
				"com.dralafen.fingoservice", "com.dralafen.fingoservice.FingoService"), service);
		data.setContext(activity);
		data.start();
		// Idling the main looper delivers the pending service connection callback, without which
		// nothing is mapped yet.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void connectMapsVideoAndEvents() {
		// A FingoData started without setContext is expected to bind nothing.
		new FingoData().start();
		assertTrue(application.getBoundServiceConnections().isEmpty());
		connect();
		assertNotEquals(0, data.mBufferPtr);
		// The block size and count come from the header ints that the service writes at offsets 0
		// and 4.
		assertEquals(FingoService.BLOCK_SIZE, data.mBlockSize);
		assertEquals(FingoService.BLOCK_COUNT, data.mBlockCount);
	}

	@Test
	public void videoFrameComesBackWhole() {
		byte[] frame = new byte[FingoData.VIDEO_FARME_SIZE], pixels = new byte[frame.length];
		new Random(1).nextBytes(frame);
		connect();
		service.putFrame(frame);
		data.readSharedMemory(0, pixels);
		assertArrayEquals(frame, pixels);
	}

	@Test
	public void noVideoWithoutDescriptor() {
		// Without this file getFD returns null. The untouched {7, 7} then shows the read copied
		// nothing.
		new File(folder.getRoot(), "FingoVideoFrame").delete();
		connect();
		byte[] pixels = {7, 7};
		data.readSharedMemory(0, pixels);
		assertEquals(0, data.mBufferPtr);
		assertArrayEquals(new byte[] {7, 7}, pixels);
	}

	@Test
	public void eventsComeInOrderAndOverflowKeepsNewest() {
		// Event 9 is posted before connecting, and assertEvents(0, 1) expects it not to be read.
		service.postEvent(new byte[] {9});
		connect();
		for (int i = 0; i < 2; i++)
			service.postEvent(new byte[] {(byte) i});
		assertEvents(0, 1);
		// With BLOCK_COUNT 4, six events (0 to 5) overwrite the two oldest slots, so reads give 2
		// to 5.
		for (int i = 0; i < FingoService.BLOCK_COUNT + 2; i++)
			service.postEvent(new byte[] {(byte) i});
		assertEvents(2, FingoService.BLOCK_COUNT + 1);
	}

	private void assertEvents(int first, int last) {
		for (int i = first; i <= last; i++)
			assertEquals(i, FingoData.nativeReadEvent().get(0));
		assertNull(FingoData.nativeReadEvent());
	}

	@Test
	public void messagesComeInOrder() throws Exception {
		connect();
		// The empty message must still come back as a zero-length array, distinct from the null
		// that ends the queue.
		service.sendMessage("first".getBytes());
		service.sendMessage(new byte[0]);
		assertArrayEquals("first".getBytes(), FingoData.getMessage());
		assertArrayEquals(new byte[0], FingoData.getMessage());
		assertNull(FingoData.getMessage());
	}

	@Test
	public void releaseUnbindsOnce() {
		connect();
		data.releaseService();
		// The second release must not record another unbind.
		data.releaseService();
		assertEquals(1, application.getUnboundServiceConnections().size());
	}

	@Test
	public void callActivityStartsFingoData() {
		FingoData.CallActivtiy(activity);
		// asSubclass throws unless FingoData extends Activity.
		assertEquals(FingoData.class.asSubclass(Activity.class).getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
