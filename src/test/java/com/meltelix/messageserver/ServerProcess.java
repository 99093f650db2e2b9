package com.meltelix.messageserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import providers.ProviderStandIn;

/**
 * A message server started as its user starts it, in a folder of its own holding a copy of conf/:
 * its ports, the stand-in's ports and the given settings are set in the copy.
 */
class ServerProcess implements Closeable {
	static final int HTTP = 18090, GATEWAY = 16000;
	private static boolean standInStarted = false;

	final Path dir;
	final int port, adminPort;
	private final Process process;
	/**
	 * A StringBuffer, because the reader thread appends while tests call output and indexOf.
	 */
	private final StringBuffer out = new StringBuffer();

	static synchronized void startStandIn() throws IOException {
		if (!standInStarted) {
			ProviderStandIn.start(HTTP, GATEWAY);
			standInStarted = true;
		}
	}

	static Path prepare(int port, int adminPort, Map<String, String> settings) throws IOException {
		Path dir = Files.createTempDirectory("msgsvr");
		Path conf = new File("conf").toPath();
		try (Stream<Path> files = Files.walk(conf)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				// f is relative, such as conf/MessageServer.xml, so its copy lands at
				// dir/conf/MessageServer.xml.
				Path to = dir.resolve(f.toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(to);
					continue;
				}
				// These are plain text replacements, so a file only changes where it holds these
				// exact strings.
				String s = new String(Files.readAllBytes(f), StandardCharsets.UTF_8).replace("127.0.0.1:8090",
						"127.0.0.1:" + HTTP).replace("port=6000", "port=" + GATEWAY);
				if (f.endsWith("MessageServer.xml")) {
					s = s.replace("<port>8025</port>", "<port>" + port + "</port>").replace("<port>8026</port>",
							"<port>" + adminPort + "</port>");
					for (Map.Entry<String, String> e : settings.entrySet()) {
						// Changes a property only where its name and value tags sit side by side.
						// For a setting POST_BACK_STATUS=1, the text after <property-value> up to
						// the next < becomes 1. A name not in the file is left alone.
						s = s.replaceAll("(<property-name>" + e.getKey() + "</property-name><property-value>)[^<]*",
								"$1" + e.getValue());
					}
				}
				Files.write(to, s.getBytes(StandardCharsets.UTF_8));
			}
		}
		return dir;
	}

	ServerProcess(int port, int adminPort, Map<String, String> settings) throws Exception {
		this(prepare(port, adminPort, settings), port, adminPort);
	}

	/**
	 * The working folder is dir, so the server's relative paths such as log/ and outbox/ resolve
	 * there, and stderr is merged into stdout.
	 */
	ServerProcess(Path dir, int port, int adminPort) throws Exception {
		startStandIn();
		this.dir = dir;
		this.port = port;
		this.adminPort = adminPort;
		process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), MessageServer.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// The output is drained continuously so the child never blocks on a full pipe. The thread
		// ends when the stream closes.
		Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = r.readLine()) != null) {
					out.append(line).append('\n');
				}
			} catch (IOException e) {
				out.append(e);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	ServerProcess waitStarted() throws Exception {
		// Both the start message and the admin start line must appear, so admin commands work as
		// soon as this returns. The failure message holds the output as it stood when waiting
		// began, since it is built before await runs.
		await(() -> out.indexOf("Message Server Started!") > -1 && out.indexOf("admin started on port") > -1, "server start, output:\n" + out);
		return this;
	}

	String output() {
		return out.toString();
	}

	Process process() {
		return process;
	}

	File file(String path) {
		return dir.resolve(path).toFile();
	}

	/** Sends each admin command and returns all the admin port answered. */
	String admin(String... commands) throws Exception {
		// For each command, reads until 500 ms pass with nothing new after at least one byte has
		// come, until 20 s are up, or until the stream ends.
		try (Socket s = new Socket("127.0.0.1", adminPort)) {
			s.setSoTimeout(500);
			StringBuilder sb = new StringBuilder();
			byte[] buf = new byte[65536];
			for (String c : commands) {
				s.getOutputStream().write((c + "\r\n").getBytes(StandardCharsets.UTF_8));
				long end = System.currentTimeMillis() + 20000;
				int before = sb.length();
				while (System.currentTimeMillis() < end) {
					try {
						int n = s.getInputStream().read(buf);
						if (n < 0) {
							break;
						}
						sb.append(new String(buf, 0, n, StandardCharsets.UTF_8));
					} catch (java.net.SocketTimeoutException e) {
						// A timeout before any byte of this answer keeps waiting; a timeout after
						// some bytes ends this command's read.
						if (sb.length() > before) {
							break;
						}
					}
				}
			}
			return sb.toString();
		}
	}

	/** Sends raw text on the client port, each after the Welcome or the last reply. */
	String raw(String... commands) throws Exception {
		// The Welcome is read first, then each reply is read with MessageServer.readInputStream,
		// and a null read adds an empty line.
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(20000);
			StringBuilder sb = new StringBuilder();
			sb.append(new String(MessageServer.readInputStream(s.getInputStream()), StandardCharsets.UTF_8));
			for (String c : commands) {
				s.getOutputStream().write(c.getBytes(StandardCharsets.UTF_8));
				byte[] b = MessageServer.readInputStream(s.getInputStream());
				sb.append('\n').append(b == null ? "" : new String(b, StandardCharsets.UTF_8));
			}
			return sb.toString();
		}
	}

	/**
	 * Polls every 100 ms on the calling thread and throws after 30 s.
	 */
	static void await(java.util.function.BooleanSupplier check, String what) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!check.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	static boolean received(String text) {
		synchronized (ProviderStandIn.received) {
			return ProviderStandIn.received.stream().anyMatch(l -> l.contains(text));
		}
	}


	@Override
	public void close() {
		try {
			// Kills the child without letting it run any shut-down code, and waits so that its
			// ports and files are free before they are used again.
			process.destroyForcibly().waitFor();
		} catch (InterruptedException e) {
			// Restores the interrupt flag, since close cannot throw InterruptedException.
			Thread.currentThread().interrupt();
		}
	}
}
