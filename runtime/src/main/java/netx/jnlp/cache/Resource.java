/*
 * Tracks the resources that the cache has fetched or checked in this run, so that each is done once.
 */
package netx.jnlp.cache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class Resource {
	/** The cached file of each resource's url. */
	static final Map<String, File> resources = new HashMap<>();

	private Resource() {
	}

	/**
	 * Forgets the resources tracked so far, so that they are looked up again, for example under
	 * a new base directory.
	 */
	public static void clearResources() {
		resources.clear();
	}
}
