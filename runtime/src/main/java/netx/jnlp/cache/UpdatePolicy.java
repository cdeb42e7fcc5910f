/*
 * When the cache fetches a resource from its source.
 */
package netx.jnlp.cache;

public enum UpdatePolicy {
	/** Checks the source each time; fetches when it is newer or the cached copy is missing. */
	ALWAYS,
	/** Uses the cached copy only and fetches nothing. */
	NEVER
}
