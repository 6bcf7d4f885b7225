/*
 * Collects bytes in a fixed 1024-byte array and sends them to an output stream in one write. The
 * read-write lock keeps appends (read) apart from draining (write).
 */
package com.welranix.piano.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReadWriterBuffer {

	private String TAG = "ReadWriterBuffer";

	private byte[] mBuffer = new byte[1024];

	private int mPos;
	
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	
    private StringBuffer sb = new StringBuffer(); 

    
    /**
     * Appends len bytes at mPos. If more than 1024 bytes in total are added between writes,
     * System.arraycopy throws.
     */
    public void read(byte[] res, int len){
    	lock.readLock().lock();
    	System.arraycopy(res, 0, mBuffer, mPos, len);
        mPos += len;
        lock.readLock().unlock();
    }
    
    /**
     * 将缓冲区中的数据发送
     */
	public void write(OutputStream outStream){
		lock.writeLock().lock();
		if (mPos != 0){

			try {
				outStream.write(mBuffer, 0, mPos);
				outStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		// Reset even after an IOException, so bytes that failed to send are dropped.
		mPos = 0;
		lock.writeLock().unlock();
	}
	
	private void log(byte[] buffer) {
		 int len = buffer.length;
		for (int i = 0; i < len; i++) {
			sb.append(buffer[i]);
		}
		Logger.d(TAG + "dbzhuan" + "len:" + len);
			
		for (int i = 0; i + 2 < len; i = i + 2, i++) {
			Logger.d(buffer[i] + "|" + buffer[i + 1] + "|" +buffer[i + 2]);
		}
	}
}
