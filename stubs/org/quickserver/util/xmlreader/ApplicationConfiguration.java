/*
 * Stand-in for the QuickServer library: the property-name/property-value pairs of the
 * application-configuration element.
 */
package org.quickserver.util.xmlreader;

import java.util.HashMap;

public class ApplicationConfiguration extends HashMap<String, String> {
}
