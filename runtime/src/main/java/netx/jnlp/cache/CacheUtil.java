/*
 * Maps urls to their files in the cache under the base directory and fetches them into it, each
 * with a .info file that names its source.
 */
package netx.jnlp.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;

import netx.jnlp.runtime.JNLPRuntime;

import org.apache.commons.io.FileUtils;

public final class CacheUtil {

	private CacheUtil() {
	}

	/**
	 * Returns whether the file lies under the base directory.
	 */
	public static boolean isInsideCache(File file) throws IOException {
		return file.getCanonicalPath().startsWith(JNLPRuntime.getBaseDir().getCanonicalPath() + File.separator);
	}

	/**
	 * Returns the file in the cache for a url, such as base/http/host/path/app.jar.
	 */
	public static File getCacheFile(URL url) {
		return new File(JNLPRuntime.getBaseDir(), url.getProtocol() + File.separator + url.getHost() + url.getPath());
	}

	/**
	 * Returns the cached copy of a url, fetched first when the update policy asks for it: when the
	 * source is newer than the copy or there is no copy. With the NEVER policy or a read-only cache
	 * nothing is fetched, and a missing copy fails.
	 */
	public static File download(URL url) throws IOException {
		File file = Resource.resources.get(url.toString());
		if (file != null) {
			return file;
		}
		file = getCacheFile(url);
		if (JNLPRuntime.isCacheReadOnly() || (JNLPRuntime.getDefaultUpdatePolicy() == UpdatePolicy.NEVER)) {
			if (!file.exists()) {
				throw new IOException(MessageFormat.format(JNLPRuntime.getMessage("CNotCached"), url));
			}
		} else {
			final URLConnection connection = url.openConnection();
			final long modified = connection.getLastModified();
			if (!file.exists() || (modified == 0) || (modified > file.lastModified())) {
				final SimpleDownloadIndicator indicator = JNLPRuntime.getDefaultDownloadIndicator();
				if (indicator != null) {
					indicator.progress(url);
				}
				try (InputStream in = connection.getInputStream()) {
					FileUtils.copyInputStreamToFile(in, file);
				}
				new CacheEntry(file).set("url", url.toString());
			}
		}
		Resource.resources.put(url.toString(), file);
		return file;
	}
}
