package com.meltelix.messageserver;

import java.awt.Toolkit;

/**
 * Thread to emit a beep pattern.
 *
 */
class BeepThread extends Thread {

    private int count = 50;

    public BeepThread(int count) {
        this.count = count;
    }

    public BeepThread() {
    }

    @Override
    public void run() {
        try {
            for (int i = 0; i < count; i++) {
                Toolkit.getDefaultToolkit().beep();
                System.out.print('\u0007');
                if (i == 10) {
                    BeepThread.sleep(200L);
                }
            }
        } catch (Exception err) {
        } catch (Error err) {
        }
    } // run
}
