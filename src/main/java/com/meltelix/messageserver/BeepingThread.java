/*
 * Thread that sounds the system beep and prints a BEL character count times, 50 by default,
 * pausing 200 ms once after the eleventh beep; it swallows all exceptions and errors.
 */
package com.meltelix.messageserver;

import java.awt.Toolkit;

/**
 * Thread to emit a beep pattern.
 *
 */
class BeepingThread extends Thread {

	private int count = 50;
	public BeepingThread(int count) {
		this.count = count;
	}
	
	public BeepingThread() {
	
	}

	@Override
	public void run() {
		try {
			for (int i = 0; i < count; i++) {
				Toolkit.getDefaultToolkit().beep();
				System.out.print('\007');
				if (i == 10) {
					BeepingThread.sleep(200);
				}
			}
		} catch (java.lang.Exception err) {
			// ignore
		} catch (java.lang.Error err) {
			// ignore
		}
	} // run

}
