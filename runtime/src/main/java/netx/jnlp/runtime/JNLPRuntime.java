/*
 * Holds the settings of one run of the launcher: the cache's base directory, the update policy,
 * the download indicator and the debug, headless and read-only flags.
 */
package netx.jnlp.runtime;

import java.io.File;

import netx.jnlp.cache.SimpleDownloadIndicator;
import netx.jnlp.cache.UpdatePolicy;
import netx.jnlp.ui.Messages;
import netx.jnlp.ui.StatusDlg;

public final class JNLPRuntime {
	private static File baseDir;
	private static boolean debug;
	private static boolean cacheReadOnly;
	private static UpdatePolicy updatePolicy = UpdatePolicy.ALWAYS;
	private static SimpleDownloadIndicator indicator;

	private JNLPRuntime() {
	}

	/**
	 * Returns the UI text for a key from the one messages bundle.
	 */
	public static String getMessage(String key) {
		return Messages.str(key);
	}

	public static String getImplVersion() {
		return StatusDlg.getImplVersion();
	}

	public static boolean isDebug() {
		return debug;
	}

	public static void setDebug(boolean enabled) {
		debug = enabled;
	}

	public static UpdatePolicy getDefaultUpdatePolicy() {
		return updatePolicy;
	}

	public static void setDefaultUpdatePolicy(UpdatePolicy policy) {
		updatePolicy = policy;
	}

	public static File getBaseDir() {
		return baseDir;
	}

	public static void setBaseDir(File dir) {
		baseDir = dir;
	}

	/**
	 * Returns the per-user cache directory, or null when the user's home is unknown.
	 */
	public static File getDefaultBaseDir() {
		final String home = System.getProperty("user.home");
		return home == null ? null : new File(home, ".egje");
	}

	/**
	 * Returns the indicator that downloads report to, or null when none is shown.
	 */
	public static SimpleDownloadIndicator getDefaultDownloadIndicator() {
		return indicator;
	}

	public static void setDefaultDownloadIndicator(SimpleDownloadIndicator downloadIndicator) {
		indicator = downloadIndicator;
	}

	/**
	 * With true, AWT refuses to open any window.
	 */
	public static void setHeadless(boolean headless) {
		System.setProperty("java.awt.headless", String.valueOf(headless));
	}

	public static boolean isCacheReadOnly() {
		return cacheReadOnly;
	}

	/**
	 * With true, the cache is used as it is and nothing is written into it.
	 */
	public static void setCacheReadOnly(boolean readOnly) {
		cacheReadOnly = readOnly;
	}

	/**
	 * Prepares the runtime once the base directory is final: makes the directory.
	 */
	public static void initialize() {
		baseDir.mkdirs();
	}
}
