/*
 * Connects to an external video service and maps its video-frame and event shared memory through a
 * native library. Calling setContext and then start binds to the service and registers this object
 * with the native message queue. When the binding completes, onServiceConnected stores the binder
 * in a static field and then maps the video region, the event region and the event reader, in that
 * order. Both setup methods return early until the service is set and do nothing once their buffer
 * pointer is nonzero.
 */
package com.dralafen.fingodataplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.dralafen.fingoservice.IFingoService;

import java.nio.ByteBuffer;

public class FingoData extends Activity{

	public  boolean registered = false;
	private Intent mRegisteredIntent = null;
	public static final String TAG="FingoData";
	/**
	 * Pixel count per frame: 307200. onServiceConnected doubles it to 614400 bytes at two bytes
	 * per pixel.
	 */
	public static final int VIDEO_FARME_SIZE=640*480;
	/**
	 * Region ids passed to setMemoryFile so the native side can tell the video mapping from the
	 * event mapping.
	 */
	public static final int FINGOTEST_SHARED_MEMORY_ID_VIDEO=0;
	public static final int FINGOTEST_SHARED_MEMORY_ID_EVENT=1;

	private long mLastCount;
	private long average;
	private int broadcastCount;
	private boolean mShowData;

	private Context mContext;

	/**
	 * Must be called before start, because initService returns without binding while the context
	 * is null.
	 */
	public void setContext(Context context){
		mContext = context;
	}
	public void start()
	{
		// Binding is asynchronous, so the queue registration below runs before any memory is
		// mapped.
		initService();
		registerMsgQueue(this);
	}

	static {
		   System.loadLibrary("fingobinderclient");
	   }

	/**
	 * Static, so all instances share it. The setup methods return early while it is null.
	 */
	static IFingoService service = null;
	static FingoServiceConnection connection = null;
    class FingoServiceConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName className,
                IBinder boundService) {

			service = IFingoService.Stub.asInterface(boundService);

			// two bytes per pixel
			mSharedMemorySize = VIDEO_FARME_SIZE*2;
			Log.i(TAG,"setupSharedMemory for video");
			// Runs only after service is assigned above, because both setup methods return early
			// on a null service.
			setupSharedMemory(mSharedMemorySize);
			Log.i(TAG,"setupSharedMemory for events");
			setupSharedEventMemory(0);
			// Runs even if either setup returned early.
			mSharedEventReader=initSharedEventQueue();

            Log.d(TAG, "onServiceConnected() connected");
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the binder is cleared. Pointers and descriptors stay set, so on reconnect both
            // setups return at their nonzero-pointer checks.
            service = null;
            Log.d(TAG, "onServiceDisconnected() disconnected");
        }
    }

	public static void  CallActivtiy(Activity activity){

		activity.startActivity(new Intent(activity, FingoData.class));
	}

	public void initService() {
		if(mContext==null)
			return;

		connection=new FingoServiceConnection();
		Intent i = new Intent();
		// Explicit component in another package, so the service app must be installed for binding
		// to succeed.
		i.setClassName("com.dralafen.fingoservice", "com.dralafen.fingoservice.FingoService");
		mContext.bindService(i, connection, Context.BIND_AUTO_CREATE);
	}

	public void releaseService() {
		if((mContext == null) || (connection==null))
			return;
		mContext.unbindService(connection);
		// Nulling the connection makes a repeated call return early instead of unbinding again.
		connection = null;
	}

	public static native long setMemoryFile(int fd,long size,int id);
	public static native boolean freeMemoryFile(int fd,long addr,int size);
	public static native long getVideoBuffer();
	public static native ByteBuffer getSharedMemory(long offset,long length,int protection);
	public static native void  registerMsgQueue(Object fingoData);
	public static native void  unregisterMsgQueue();
	public static native void  shutDownMsgQueue();
	public static native byte[] getMessage();
	public static native long  initSharedEventQueue();
	public static native ByteBuffer nativeReadEvent();
	public static native int nativeGetSharedMemoryBlockSize();
	public static native int nativeGetSharedMemoryBlockCount();
	ParcelFileDescriptor mPFD=null;
	public long mBufferPtr=0;
	public static int mSharedMemorySize=0;
	public int mBlockSize=0;
	public int mBlockCount=0;
	ParcelFileDescriptor mPFDForEvent=null;
	public long mEventBufferPtr=0;
	private long mSharedEventReader = 0;


	public void setupSharedEventMemory(int size)
	{


		// A nonzero pointer means the event region is already mapped, which makes repeat calls
		// no-ops.
		if (mEventBufferPtr!=0)
			return;

		if (service == null)
			return;

		try {
			mPFDForEvent = service.getFDForSharedEvent("FingoSharedEvent");

			if (mPFDForEvent==null)
				return;

			// Block size and count are read only after mapping.
			mEventBufferPtr=FingoData.setMemoryFile(mPFDForEvent.getFd(),size,FINGOTEST_SHARED_MEMORY_ID_EVENT);
			mBlockSize=nativeGetSharedMemoryBlockSize();
			mBlockCount=nativeGetSharedMemoryBlockCount();

		} catch (RemoteException e) {
		}

	}


	public void readSharedMemory(int id,byte[] pixelValues)
	{
		// Until video setup has a descriptor, this returns and leaves pixelValues untouched.
		if(mPFD == null)
			return;

		// The id is passed as the offset argument, so with id 0 the read starts at the beginning.
		// ByteBuffer.get throws BufferUnderflowException if fewer bytes remain than the array
		// length.
		ByteBuffer buf = FingoData.getSharedMemory(id,VIDEO_FARME_SIZE,0);
		if (buf !=null)
			buf.get(pixelValues);
		else
			Log.i(TAG,"Buffer not available");
	}

	public void setupSharedMemory(int sharedMemorySize)
	{

		if (mBufferPtr!=0)
			return;

		if (service == null)
			return;

		try {
			// A null descriptor means no mapping, and mBufferPtr stays 0, so a later call retries.
			mPFD = service.getFD("FingoVideoFrame");

			Log.i(TAG,"getFD: ");

			if (mPFD == null)
			{
				// error
				Log.i(TAG,"getFD failed");
				return;
			}
			else
			{
				Log.i(TAG,"getFD success");
			}

			mBufferPtr=FingoData.setMemoryFile(mPFD.getFd(),sharedMemorySize,FINGOTEST_SHARED_MEMORY_ID_VIDEO);

			Log.i(TAG,"setMemoryFile returned: " +mBufferPtr);

			// Two-byte probe: the first bytes are read once through readSharedMemory and again
			// directly so they can be logged.
			byte[] buffer=new byte[2];
			readSharedMemory(FINGOTEST_SHARED_MEMORY_ID_VIDEO,buffer);

			ByteBuffer buf = FingoData.getSharedMemory(0,VIDEO_FARME_SIZE,0);
			if (buf !=null)
			{
				buf.get(buffer);
				Log.i(TAG,"getSharedMemory: buffer[0]=" +buffer[0] + " buffer[1]="+ buffer[1]);
			}

		} catch (RemoteException e) {
		}

	}


}
