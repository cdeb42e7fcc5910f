/*
 * The companion .info properties file of a file in the cache: the "url" it came from and, for an
 * application, the "shortcuts" made for it.
 */
package netx.jnlp.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class CacheEntry {
	private final File infoFile;
	private final Properties info = new Properties();

	public CacheEntry(File file) throws IOException {
		infoFile = new File(file.getPath() + ".info");
		if (infoFile.exists()) {
			try (InputStream in = new FileInputStream(infoFile)) {
				info.load(in);
			}
		}
	}

	/**
	 * Returns the paths of the shortcuts recorded for the application.
	 */
	public List<String> getShortcutLocations() {
		final String shortcuts = info.getProperty("shortcuts", "");
		return shortcuts.isEmpty() ? List.of() : Arrays.asList(shortcuts.split(File.pathSeparator));
	}

	/**
	 * Sets a property and writes the .info file.
	 */
	public void set(String key, String value) throws IOException {
		info.setProperty(key, value);
		try (OutputStream out = new FileOutputStream(infoFile)) {
			info.store(out, null);
		}
	}
}
