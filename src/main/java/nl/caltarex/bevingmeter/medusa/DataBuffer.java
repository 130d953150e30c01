package nl.caltarex.bevingmeter.medusa;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Ring buffer of up to 5000 statuses between the sensor callback (writer) and EmptyBufferThread
 * (reader). When full, new statuses are dropped.
 */
public class DataBuffer {

	private static final String TAG = DataBuffer.class.getSimpleName();
	
	int MAX_PLACES = 5000;
	
	Status[] buffer = new Status[MAX_PLACES];
	int count = 0;
	int readLocation = 0;
	int writeLocation = 0;
	ReentrantLock lock = new ReentrantLock();
	
	ReentrantLock[] gateLock = new ReentrantLock[2];
	int gate = 0;

	boolean weFinish = false;
	
	Context context;
	Handler handler;
	
	StatusDatabase statusDatabase;
	
	public DataBuffer (Context context, Handler handler)
	{
		this.context = context;
		this.handler = handler;
		gateLock[0] = new ReentrantLock();
		gateLock[1] = new ReentrantLock();
		// The constructing thread holds the current gate. The reader blocks on it while the buffer
		// is empty. Each ReentrantLock must be unlocked by the thread that locked it, so writes
		// must come from this same thread.
		gateLock[gate].lock();
		statusDatabase = StatusDatabase.getInstance(context);
	}
	
	public void writeBuffer (Status status)
	{
		lock.lock();
		if (count<MAX_PLACES)
		{
			buffer[writeLocation] = status;
			writeLocation = (writeLocation + 1) % MAX_PLACES;
			count++;
		}
		else
		{
			Log.d(TAG,"Buffer full.  Status record dropped!!!");
		}
		// Empty to non-empty: lock the next gate first, then release the current one so the reader
		// can pass.
		if (count==1)
		{
			// Open the gate for the thread emptying the buffer
			gateLock[(gate+1) % 2].lock();
			gateLock[gate].unlock();
		}
		lock.unlock();
	}
	
	public void emptyBuffer ()
	{
		Status s;
		// Loops until the thread is interrupted while it waits for data.
		while (true)
		{
			lock.lock();
			if (count>0)
			{
				// Store in database code
				s = buffer[readLocation];
				// The database insert runs under the buffer lock, so the writer waits during each
				// insert.
				statusDatabase.insertStatus(context, s);
				readLocation = (readLocation + 1) % MAX_PLACES;
				count--;
				// Once drained, the reader moves to the next gate, which the writer already holds,
				// and blocks there until the next first write.
				if (count==0)
				{
					// We have reached the end of the buffer
					gate = (gate+1) % 2;
					if (weFinish)
					{
						// Tell the capture status service to finish (message 4, argument 11)
						handler.obtainMessage(4,11,0).sendToTarget();
					}
				}
				lock.unlock();
			}
			else {
				lock.unlock();
				// Wait until the writer opens the gate
				try {
					gateLock[gate].lockInterruptibly();
				} catch (InterruptedException e) {
					return;
				}
				gateLock[gate].unlock();
			}
		}

	}
	
	/**
	 * Sends message 4 with arg1 11 at once if the buffer is empty. Otherwise the reader sends it
	 * after the last status is stored.
	 */
	public void finish ()
	{
		lock.lock();
		if (count==0)
		{
			// The buffer is empty, so we can shutdown the capture status service
			Log.d(TAG,"We find the buffer empty and allow the service to finish");
			handler.obtainMessage(4,11,0).sendToTarget();
			lock.unlock();
		}
		else
		{
			weFinish = true;
			Log.d(TAG,"dataBuffer will finish the capture status service");
			lock.unlock();
		}
	}
	
	
}
