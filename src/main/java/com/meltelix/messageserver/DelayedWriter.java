/*
 * Batches EnMessage objects in memory and hands each full batch to a new DelayedWriterThread
 * running on its own thread. addMessage swaps the filled list out under the object's lock and
 * starts the worker outside it, so callers hold the lock only for the add. The batch size comes
 * from setMsgBufferSize.
 */
package com.meltelix.messageserver;

import java.util.ArrayList;
import java.util.logging.Logger;

public class DelayedWriter {
	
	private static final Logger logger = Logger.getLogger(DelayedWriter.class.getName());

	private int msgBufferSize = 1000;
	private ArrayList dataList = new ArrayList();
	private DelayedWriterThread workerThread;



	DelayedWriter() {
	}

	public void addMessage(EnMessage enMessage) {

		ArrayList tempDataList = null;
		
		synchronized(this){
			dataList.add(enMessage);
			// With a size of 1000, the 1000th add triggers the handoff and the next add starts a
			// fresh list; a size of 0 or less hands off after every add.
			if (dataList.size() >= msgBufferSize) {
				tempDataList = dataList;
				dataList = new ArrayList();
			}
		}

		if (tempDataList != null) {
			// Each batch gets its own thread; the field keeps only the most recent worker.
			workerThread = new DelayedWriterThread();
			workerThread.setDataList(tempDataList);
			Thread thread = new Thread(workerThread);
			thread.start();
		}
	}

	public void setMsgBufferSize(int size) {

		this.msgBufferSize = size;
		logger.fine("Message Buffer Size: " + this.msgBufferSize);
	}

}
