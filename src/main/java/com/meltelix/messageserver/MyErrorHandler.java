/*
 * Makes a SAX parse stop at the first error: warnings are ignored, while recoverable and fatal
 * errors are both rethrown to whoever started the parse.
 */
package com.meltelix.messageserver;

import java.util.logging.Level;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

class MyErrorHandler implements ErrorHandler {
	@Override
	public void warning(SAXParseException e) throws SAXException {
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		throw e;
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		throw e;
	}

	/**
	 * Logs the location and message of a parse exception through EnMessage's logger.
	 */
	private void printInfo(SAXParseException e) {

		EnMessage.logger.warning("   Public ID: " + e.getPublicId());
		EnMessage.logger.warning("   System ID: " + e.getSystemId());
		EnMessage.logger.warning("   Line number: " + e.getLineNumber());
		EnMessage.logger.warning("   Column number: " + e.getColumnNumber());
		EnMessage.logger.warning("   Message: " + e.getMessage());
		EnMessage.logger.log(Level.WARNING, "parse err ", e);
	}
}
