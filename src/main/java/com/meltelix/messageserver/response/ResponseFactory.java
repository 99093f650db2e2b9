/*
 * Caches response handlers by the path of their properties file. Each handler is created by
 * reflection from the file's class_name and then initialised with an id made from the file's id
 * property plus a shared counter. load rebuilds the cache from the RESPONSE_HADLER_n entries of
 * the server's application configuration, and get loads a missing file on demand.
 */
package com.meltelix.messageserver.response;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quickserver.net.server.QuickServer;
import org.quickserver.util.xmlreader.ApplicationConfiguration;

public class ResponseFactory {
	private static Logger logger = Logger.getLogger(ResponseFactory.class.getName());
	private static Map<String, ResponseHandler> data = new HashMap<String, ResponseHandler>();
	private static int id = 1;

	public static ResponseHandler get(String confPropsFile) throws Exception {
		ResponseHandler handler = data.get(confPropsFile);
		if (handler == null) {
			loadHandler(confPropsFile);
			handler = data.get(confPropsFile);
		}
		return handler;
	}
	
	private static void loadHandler(String hndlrPrpsFile) throws Exception {
		InputStream is = null;
		Properties props = new Properties();
		is = new BufferedInputStream(new FileInputStream(hndlrPrpsFile));
		props.load(is);

		String className = props.getProperty("class_name");
		// Example: id property sms with the counter at 3 gives sms3, and the next handler gets
		// suffix 4.
		String handlerId = props.getProperty("id") + (id++);
		ResponseHandler handler = (ResponseHandler) Class.forName(className).newInstance();
		data.put(hndlrPrpsFile, handler);
		handler.init(props, handlerId, hndlrPrpsFile);
	}

	public static void load(QuickServer qs, String propsFileName, StringBuilder loadErrs) throws Exception {
		String key = null;
		InputStream is = null;

		try {
			ApplicationConfiguration config = qs.getConfig().getApplicationConfiguration();

			key = "RESPONSE_HADLER_" + (id);
			// The map is replaced first, dropping earlier handlers. Because loadHandler advances
			// the counter, the loop walks consecutive keys until one is absent.
			data = new HashMap<>();
			while (config.containsKey(key)) {
				String hndlrPrpsFile = (String) config.get(key);
				loadHandler(hndlrPrpsFile);

				key = "RESPONSE_HADLER_" + (id);
			}

		} catch (Exception e) {
			// The first failure ends the scan; handlers loaded before it stay cached.
			logger.log(Level.WARNING, "loading :" + e, e);

			loadErrs.append(" >load Err ");
			loadErrs.append(e.toString());
			loadErrs.append("; propsFileName :");
			loadErrs.append(propsFileName);
			loadErrs.append("\n");
		} finally {
			if (is != null) {
				is.close();
				is = null;
			}
		}
	}
}
