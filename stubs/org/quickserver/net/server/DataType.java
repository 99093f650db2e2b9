/*
 * Stand-in for the QuickServer library: the direction a DataMode applies to.
 */
package org.quickserver.net.server;

public enum DataType {
	IN, OUT
}
