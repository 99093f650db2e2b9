/*
 * Declares a logger and createThreadPool, which counts from zero up to MAX_THREADS with an empty
 * loop body and logs any exception at severe level.
 */
package com.meltelix.messageserver;

import java.util.List;
import java.util.logging.Logger;

/**
 * Creates the pool of threads that process the SMS messages.
 */
public class ThreadCreation {
	private static final Logger logger
    = Logger.getLogger(ThreadCreation.class.getName());
    
	public void createThreadPool(List listToProcess, SendSMS sendSMS, int MAX_THREADS) {
		try {
                int count;
                for (count=0; count<MAX_THREADS; ++count) {
                }
            } catch(Exception e) {
		logger.severe("Error creating threads : " + e);
            }
	}
}
