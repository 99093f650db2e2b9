/*
 * Stand-in for the smtphandler library (not served by any registry): a logging Handler that keeps
 * the last records in a buffer and mails them, through JavaMail, when a record at its level
 * arrives. SMTPHost may be "host" or "host:port".
 */
package smtphandler;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SMTPHandler extends Handler {
	private final Deque<LogRecord> buffer = new ArrayDeque<LogRecord>();
	private int bufferSize = 1;
	private String from, to, subject, smtpHost;

	public SMTPHandler() {
		setFormatter(new SimpleFormatter());
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = Math.max(1, bufferSize);
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setSMTPHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setTo(String to) {
		this.to = to;
	}

	@Override
	public void publish(LogRecord record) {
		StringBuilder body = new StringBuilder();
		synchronized (buffer) {
			buffer.addLast(record);
			while (buffer.size() > bufferSize) {
				buffer.removeFirst();
			}
			if (record.getLevel().intValue() < getLevel().intValue()) {
				return;
			}
			for (LogRecord r : buffer) {
				body.append(getFormatter().format(r));
			}
			buffer.clear();
		}
		try {
			Properties props = new Properties();
			int i = smtpHost.lastIndexOf(':');
			props.put("mail.smtp.host", i < 0 ? smtpHost : smtpHost.substring(0, i));
			props.put("mail.smtp.port", i < 0 ? "25" : smtpHost.substring(i + 1));
			props.put("mail.smtp.connectiontimeout", "10000");
			props.put("mail.smtp.timeout", "10000");
			MimeMessage msg = new MimeMessage(Session.getInstance(props));
			msg.setFrom(new InternetAddress(from));
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			msg.setSubject(subject);
			msg.setText(body.toString());
			Transport.send(msg);
		} catch (Exception e) {
			reportError("Could not mail the log to " + smtpHost, e, ErrorManager.WRITE_FAILURE);
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
