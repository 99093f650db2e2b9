/*
 * Stand-in for the QuickServer library: STRING hands each line to the handler, BYTE each chunk read.
 */
package org.quickserver.net.server;

public enum DataMode {
	STRING, BYTE
}
