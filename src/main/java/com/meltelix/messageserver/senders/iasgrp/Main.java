/*
 * Runs one test send from the command line, following the same steps as IasgrpSender.sendSMSRaw.
 * It reads the endpoint from conf/senders/iasgrp.conf, fills the template's number and url tokens,
 * and writes the result to a temp file under tmp/iasgrp/. It then builds SendTAC from that file
 * and calls sendTAC once. Output and errors go to standard output, no request timeouts are set so
 * runtime defaults apply, and the temp file is deleted only when the status code is 0.
 */
package com.meltelix.messageserver.senders.iasgrp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.Random;

import javax.xml.namespace.QName;

public class Main {

	final static QName qName = new QName("http://www.iasgrp.com/wsussd/ussdtypes", "SendTAC");

	/**
	 * Prints each character's index and numeric code, marking codes above 254, such as 255, with "
	 * more 255".
	 */
	private static void testChars() {
		String s = "ü  â äê  534u `~@#$%^&*";
		for (int i = 0; i < s.length(); i++) {
			int chr = s.charAt(i);
			System.out.println(i + " :" + chr + ((chr > 254) ? " more 255" : " ok"));
		}
	}

	public static void main(String[] args) {

		try {
			StringBuilder wsdl;
			SendTAC locator;
			UssdPortType snd;
			File saveDir;
			File wsdlFile;
			System.out.println("start iasgrp test");

			long timeStart = System.currentTimeMillis();

			String msisdn = "910000000000";
			// The endpoint comes from the sender's settings, as for IasgrpSender.
			Properties props = new Properties();
			props.load(new FileInputStream("conf/senders/iasgrp.conf"));
			String cURL = props.getProperty("URL");
			URL url = new URL(cURL + URLEncoder.encode(msisdn));
			wsdl = new StringBuilder();
			readFileIn(wsdl, "conf/senders/iasgrp/ws.txt");
			// replace token
			String NO_TOKEN = "<number>";
			// As in IasgrpSender, only the first occurrence of each token is replaced, and a
			// missing token makes replace throw, which ends the run in the catch.
			int idx = wsdl.indexOf(NO_TOKEN);
			wsdl.replace(idx, idx + NO_TOKEN.length(), msisdn);
			String URL_TOKEN = "<url>";
			idx = wsdl.indexOf(URL_TOKEN);
			wsdl.replace(idx, idx + URL_TOKEN.length(), cURL);

			saveDir = new File("tmp/iasgrp/");
			// The directory is created here because no loadConfig step runs in this path.
			saveDir.mkdirs();
			wsdlFile = File.createTempFile("ws_", ".txt", saveDir);
			saveFile(wsdl.toString(), wsdlFile.getPath());

			URL wsdlUrl = wsdlFile.getCanonicalFile().toURI().toURL();
			locator = new SendTAC(wsdlUrl, qName);

			System.out.println("locator " + locator + "\n file :" + wsdlFile.getCanonicalPath());

			snd = locator.getSendTAC();

			System.out.println("tac url:" + url);
			System.out.println("sender :" + snd);
			TacRequest.Sender sender = new TacRequest.Sender();

			sender.setId("acme");
			sender.setClient("your-client-id");
			sender.setPassword("your-password");
			Random rnd = new Random();
			String transactionId = rnd.nextLong() + "";
			String allAscii = "YES";
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("dd hh:mm:ss");
			String delivery_class = "1";
			// Each assignment replaces the previous text, so only the last message is sent.
			String message = "test 2 class 1 on :" + sdf.format(cal.getTime())
					+ " (dd hh:mm:ss) a medium len message with charss \"  ü  â äê  534u `~@#$%^&*()-+=\\|;:,. fvjknsadk END!";
			message = "test 2 class 1  a medium len messagewith charss \"  ü  â äê  534u `~@#$%^&*()-+=\\|;:,. fvjknsadk END!";
			message = "acme - jdoe test USSD 2.";

			System.out.println("make req transactionId :" + transactionId + "\nmsg :" + message + "\nlen :"
					+ message.length());
			TacRequest req = new TacRequest();
			req.setSender(sender);
			// URLEncoder leaves a plain digit string such as this one unchanged.
			req.setMsisdn(URLEncoder.encode(msisdn));
			System.out.println("Request Msisdn :" + req.getMsisdn());
			req.setTransactionId(transactionId);
			req.setAllAscii(allAscii);
			req.setMessage(message);
			req.setDeliveryClass(delivery_class);
			System.out.println("req :" + req);

			long sendStart = System.currentTimeMillis();
			TacResponse res = snd.sendTAC(req);
			long sendEnd = System.currentTimeMillis();
			System.out.println("\nresponse code:" + res.getStatusCode() + "\n Desc :" + res.getStatusDescription()
					+ "\n" + "tx :" + res.getTransactionId() + "\n" + "Send time :" + (sendEnd - sendStart) + "\n"
					+ "Total time :" + (sendEnd - timeStart) + "\n"
					+ "Msg len :" + message.length());
			// A non-zero status, or an exception, leaves the filled-in WSDL file on disk.
			if ("0".equals(res.getStatusCode())) {
				wsdlFile.delete();
			}

		} catch (Exception ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}

		System.out.println("\nEND");
	}

	/**
	 * Works like IasgrpSender.saveFile, except that errors are printed to standard output.
	 */
	static void saveFile(String content, String path) {
		try {
			// Create file
			FileWriter fstream = new FileWriter(path);
			BufferedWriter in = new BufferedWriter(fstream);

			in.write("" + content.toString());

			// Close the output stream
			in.close();
		} catch (Exception ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Appends the file character by character using the platform default charset; on error, sb
	 * keeps whatever was read.
	 */
	static void readFileIn(StringBuilder sb, String path) {
		try {
			// Open
			BufferedReader in = new BufferedReader(new FileReader(path));
			int k = 0;
			while ((k = in.read()) > -1) {
				sb.append((char) (k));
			}

			in.close();
		} catch (Exception ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}
	}
}
