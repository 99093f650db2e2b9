/*
 * Stand-in for the QuickServer library: a client data class whose instances come from a pool.
 */
package org.quickserver.util.pool;

import org.apache.commons.pool.PoolableObjectFactory;

public interface PoolableObject {
	/** Forgets the last client's data before the object goes back to the pool. */
	void clean();

	boolean isPoolable();

	PoolableObjectFactory getPoolableObjectFactory();
}
