/*
 * Runnable that passes each message of one batch, in list order, to SMSReport on the thread that
 * runs it. setDataList must be called before run, and a null list is only logged. Every element
 * must be an EnMessage, or the cast throws a ClassCastException that ends the run.
 */
package com.meltelix.messageserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public class DelayedWriterThread implements Runnable {

	private static final Logger logger = Logger
			.getLogger(DelayedWriterThread.class.getName());
	private ArrayList dataList;

	/**
	 * Holds the message currently being reported and is overwritten on each loop step.
	 */
	private EnMessage enMessage;

	public DelayedWriterThread() {
	}

	public ArrayList getDataList() {
		return dataList;
	}

	public void setDataList(ArrayList dataList) {
		this.dataList = dataList;
	}

	public void run() {

		if (dataList != null) {
			logger.fine("Saving Messages: " + dataList.size());
			Iterator it = dataList.iterator();
			Object data = null;
			while (it.hasNext()) {
				data = it.next();
				enMessage = (EnMessage) data;
				SMSReport.getInstance().reportSMS(enMessage);
			}

			logger.fine("Done");

		} else {
			logger.fine("Thread - Message Buffer was empty");
		}

	}
}
