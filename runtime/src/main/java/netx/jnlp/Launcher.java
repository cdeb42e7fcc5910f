/*
 * Does the main work on one application: fetches its icon and makes its desktop shortcut, imports
 * its jars into the cache, uninstalls it, and launches it in a new JVM.
 */
package netx.jnlp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import netx.jnlp.cache.CacheEntry;
import netx.jnlp.cache.CacheUtil;
import netx.jnlp.runtime.Boot;
import netx.jnlp.runtime.JNLPRuntime;
import netx.jnlp.ui.StatusDlg;

import org.apache.commons.io.FileUtils;

public class Launcher {
	private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

	/**
	 * Fetches the icon into the cache and, when the descriptor asks for one, writes a desktop
	 * shortcut to &lt;user.home&gt;/Desktop that starts this launcher on the cached descriptor,
	 * recording its path in the descriptor's .info file. A read-only cache gets no shortcut.
	 */
	public void createIcons(JNLPFile file) throws Exception {
		final InformationDesc info = file.getInformation();
		final File icon = info.getIcon() == null ? null : CacheUtil.download(info.getIcon());
		if (!info.isDesktopShortcut() || JNLPRuntime.isCacheReadOnly()) {
			return;
		}
		final File shortcut = new File(System.getProperty("user.home"), "Desktop" + File.separator + info.getTitle() + ".desktop");
		final File launcher = new File(Boot.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		FileUtils.writeStringToFile(shortcut, "[Desktop Entry]\nType=Application\nName=" + info.getTitle()
				+ "\nExec=\"" + JAVA + "\" -cp \"" + launcher + "\" " + Boot.class.getName() + " \"" + file.getFileLocation() + "\"\n"
				+ (icon == null ? "" : "Icon=" + icon + "\n"), StandardCharsets.UTF_8);
		new CacheEntry(file.getFileLocation()).set("shortcuts", shortcut.getPath());
	}

	/**
	 * Fetches every jar into the cache; the downloads report to the default download indicator,
	 * which shows them in dlg unless the run is silent and dlg is null.
	 */
	public void doImport(StatusDlg dlg, JNLPFile file) throws IOException {
		for (URL jar : file.getJars()) {
			CacheUtil.download(jar);
		}
	}

	/**
	 * Deletes the application's shortcuts, then its descriptor, jars and icon from the cache, each
	 * with its .info file.
	 */
	public void doUninstall(JNLPFile file) throws IOException {
		for (String shortcut : new CacheEntry(file.getFileLocation()).getShortcutLocations()) {
			new File(shortcut).delete();
		}
		delete(file.getFileLocation());
		for (URL jar : file.getJars()) {
			delete(CacheUtil.getCacheFile(jar));
		}
		if (file.getInformation().getIcon() != null) {
			delete(CacheUtil.getCacheFile(file.getInformation().getIcon()));
		}
	}

	private static void delete(File cached) {
		cached.delete();
		new File(cached.getPath() + ".info").delete();
	}

	/**
	 * Runs the main class in a new JVM with the cached jars on its class path and the
	 * descriptor's arguments, waits for it and ends this JVM with its exit status.
	 */
	public void launchViaFork(JNLPFile file) throws Exception {
		final List<String> classPath = new ArrayList<>();
		final List<URL> urls = new ArrayList<>();
		for (URL jar : file.getJars()) {
			final File cached = CacheUtil.download(jar);
			classPath.add(cached.getPath());
			urls.add(cached.toURI().toURL());
		}
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), null)) {
			if (loader.findResource(file.getMainClass().replace('.', '/') + ".class") == null) {
				throw new LaunchException(MessageFormat.format(JNLPRuntime.getMessage("LMainClassNotFound"), file.getMainClass()));
			}
		}
		final List<String> command = new ArrayList<>(List.of(JAVA, "-cp", String.join(File.pathSeparator, classPath), file.getMainClass()));
		command.addAll(file.getArguments());
		System.exit(new ProcessBuilder(command).inheritIO().start().waitFor());
	}
}
