/*
 * A test thread that starts itself when constructed, calls TestNDB.sendOne msgPerTh times with a
 * 70 ms pause after each, counts completed sends in a shared static counter under the class lock,
 * then sets free.
 */
package com.meltelix.messageserver.senders.sl.ndb;

class Th extends Thread{
	
	int msgPerTh = 5;
	public volatile static int cnt=0;
	public volatile Boolean free=false;
	
	public Th (int m){
		this.msgPerTh = m;
		this.start();
	}
	
	@Override
	public void run(){
		for(int i=0; i<this.msgPerTh;i++){
			try{
                TestNDB.sendOne();
                try{
                	Thread.sleep(70);
                }catch(Exception ee){
                	ee.printStackTrace();
                }
                synchronized (Th.class) {
                	cnt++;
                }
            }catch(Exception e){
                e.printStackTrace();
                System.out.println(e+" cnt :"+cnt);
            }		
		}
		this.free=true;
	}

}
