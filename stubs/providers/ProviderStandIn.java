/*
 * Stand-in for the SMS providers' servers, which can't be had here: one program that plays each
 * provider the senders talk to, on this machine. HTTP on one port, a path per provider; the
 * SendTAC SOAP service; the TCP gateway protocol of SMSInterface and ICICIsmsAPI. Each answer is
 * computed from what was received: a number and a text present is accepted with a fresh message
 * id, else it is that provider's rejection; the gateway frames and the XML posts are read with an
 * XML parser, so one that is not well-formed is rejected. One line is printed per message received.
 *
 * Start: java -cp target/classes:target/lib/* providers.ProviderStandIn [httpPort] [gatewayPort]
 */
package providers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ProviderStandIn {
	/** Every line printed, in order. */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis() % 1000000 * 1000);

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? Integer.parseInt(args[1]) : 6000);
	}

	public static void start(int httpPort, int gatewayPort) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 50);
		http.createContext("/", ProviderStandIn::http);
		http.start();
		final ServerSocket gateway = new ServerSocket(gatewayPort, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = gateway.accept();
					new Thread(() -> gateway(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		}, "gateway-accept");
		t.start();
		System.out.println("Provider stand-in: http on " + httpPort + ", gateway on " + gatewayPort);
	}

	private static String log(String provider, String to, String text, boolean ok, String id) {
		String line = provider + " to=" + to + " text=" + text + (ok ? " -> accepted " + id : " -> rejected");
		received.add(line);
		System.out.println(line);
		return line;
	}

	private static boolean present(String s) {
		return s != null && s.trim().length() > 0 && !"null".equals(s);
	}

	private static String tag(String body, String regex) {
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(body);
		return m.find() ? m.group(1) : null;
	}

	/** The text of the tag in an XML document or fragment, or null when it is not well-formed. */
	private static String xml(String fragment, String tag) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader("<f>" + fragment + "</f>")));
			return doc.getElementsByTagName(tag).item(0).getTextContent();
		} catch (Exception e) {
			return null;
		}
	}

	private static Map<String, String> form(String data) {
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : data.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	private static void http(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> p = form((query == null ? "" : query + "&") + (body.trim().startsWith("<") ? "" : body));
		String id = "" + ids.incrementAndGet(), to, text, reply, type = "text/plain";
		boolean ok;
		switch (path) {
		case "/acl":
			to = body.trim().startsWith("<") ? xml(body, "to") : p.get("to");
			text = body.trim().startsWith("<") ? xml(body, "text") : p.get("text");
			ok = present(to) && present(text);
			reply = ok ? "<RESULT><STATUS>ACCEPTED</STATUS><MSGID>" + id + "</MSGID></RESULT>"
					: "<RESULT><STATUS>REJECTED</STATUS><REASON>number or text missing</REASON></RESULT>";
			type = "text/xml";
			break;
		case "/ndb":
			to = p.get("ndb_phone");
			text = p.get("ndb_message");
			ok = present(to) && present(text);
			reply = ok ? "Done|" + id : "Failed|number or text missing";
			break;
		case "/air2web":
			to = p.get("mnumber");
			text = p.get("message");
			ok = present(to) && present(text);
			reply = ok ? "Message Accepted\r\nID=" + id + "\r\n" : "Message Rejected : number or text missing\r\n";
			break;
		case "/smsjunction":
		case "/nowsms":
			to = p.get("PhoneNumber");
			text = p.get("Text");
			ok = present(to) && present(text);
			reply = ok ? "MessageID=" + id : "ERROR : number or text missing";
			break;
		case "/clickatell":
			// Any api_id, user or password sent with the request is ignored, so a request with no
			// credentials or wrong ones is still accepted here; Clickatell's HTTP API refuses such
			// a request with an authentication error instead.
			to = p.get("to");
			text = p.get("text");
			ok = present(to) && present(text);
			reply = ok ? "ID: " + id : "ERR: 114, number or text missing";
			break;
		case "/vf":
			String data = p.get("data") == null ? "" : p.get("data");
			to = tag(data, "TO=\"(.*?)\"");
			text = tag(data, "TEXT=\"(.*?)\"");
			ok = present(to) && present(text);
			reply = ok ? "GUID=" + id : "ERROR=number or text missing";
			break;
		case "/iasgrp":
			// The number, text and transactionId are found with patterns rather than parsed. A
			// body that is not a well-formed SOAP envelope, but contains these tags, still gets
			// status 200 and a tacResponse. A SOAP 1.1 service answers a malformed envelope with a
			// Fault and status 500.
			to = tag(body, "<msisdn>(.*?)</msisdn>");
			text = tag(body, "<message>(.*?)</message>");
			ok = present(to) && present(text);
			reply = "<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
					+ "<ns2:tacResponse xmlns:ns2=\"http://www.iasgrp.com/wsussd/ussdtypes\"><statusCode>" + (ok ? "0" : "1")
					+ "</statusCode><statusDescription>" + (ok ? "accepted " + id : "number or text missing")
					+ "</statusDescription><transactionId>" + tag(body, "<transactionId>(.*?)</transactionId>")
					+ "</transactionId></ns2:tacResponse></S:Body></S:Envelope>";
			type = "text/xml; charset=utf-8";
			break;
		case "/postback":
			received.add("postback " + p);
			System.out.println("postback " + p);
			to = null;
			text = null;
			ok = true;
			reply = "OK";
			break;
		default:
			to = null;
			text = null;
			ok = false;
			reply = "Unknown path " + path;
		}
		if (to != null || text != null) {
			log(path.substring(1), to, text, ok, id);
		}
		byte[] b = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(path.equals("/") || reply.startsWith("Unknown path") ? 404 : 200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	/** The TCP gateway: a sign-on echo gets CON!0, each MSG frame the pass or failure ack. */
	private static void gateway(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				String frame = new String(buf, 0, n, StandardCharsets.UTF_8);
				String reply;
				if (frame.contains("<MOBILE>")) {
					String body = frame.substring(frame.indexOf('<'), frame.lastIndexOf('>') + 1);
					String to = xml(body, "MOBILE");
					String text = xml(body, "MESSAGE");
					boolean ok = present(to) && present(text);
					log("gateway", to, text, ok, "");
					reply = ok ? "ACK!MSGSTATUS=TRUE" : "ACK!MSGSTATUS=FALSE";
				} else if (frame.startsWith("CON")) {
					reply = "CON!0";
				} else {
					break;
				}
				out.write(reply.getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException e) {
			System.out.println("gateway connection ended : " + e);
		}
	}
}
