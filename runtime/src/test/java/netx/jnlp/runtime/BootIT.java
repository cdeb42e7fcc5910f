/*
 * Runs the packaged launcher as its users do, java -jar with user.home set to a temporary folder,
 * on descriptors beside the example application's jar, and checks what the user sees: the output,
 * the exit status and the files in the cache and on the Desktop.
 */
package netx.jnlp.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts the launcher in a new JVM whose user.home is the test's own folder, so the
 * cache (home/.egje) and the shortcuts (home/Desktop) it writes there can be checked without
 * touching the real user's files.
 */
class BootIT {
	/**
	 * Built once for the whole class in buildExample; app copies it twice per application, as
	 * hello.jar and lib.jar, so both jars hold the same Hello class.
	 */
	private static Path helloJar;

	/**
	 * JUnit gives every test a fresh empty folder here, so no test sees the cache or the shortcuts
	 * of another.
	 */
	@TempDir
	Path home;

	/**
	 * The child's exit status and its standard output and error, merged into one string.
	 */
	record Run(int status, String out) {
	}

	@BeforeAll
	static void buildExample(@TempDir Path classes) throws Exception {
		// The source path is relative to the working directory; a compiler result of 0 means
		// success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "../example/Hello.java"));
		helloJar = classes.resolve("hello.jar");
		// Named in full because javax.tools.ToolProvider is imported; Hello.class goes at the
		// jar's root, so the main class "Hello" is found as Hello.class on the launcher's class
		// path.
		java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", helloJar.toString(), "-C", classes.toString(), "Hello.class");
	}

	/**
	 * The jar or folder the class was loaded from; for Boot this is the packaged launcher run with
	 * -jar.
	 */
	private static String codeSource(Class<?> type) throws Exception {
		return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/**
	 * Each argument goes through toString, so Paths and strings can be mixed; setting user.home
	 * moves both the default base directory and the Desktop under home.
	 */
	private Run java(List<String> launcher, Object... args) throws Exception {
		final List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home));
		command.addAll(launcher);
		for (Object arg : args) {
			command.add(arg.toString());
		}
		// Merging standard error makes error messages and stack traces part of out; all output is
		// read before waitFor, so a child that writes much cannot block on a full pipe.
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final String out = new String(process.getInputStream().readAllBytes());
		return new Run(process.waitFor(), out);
	}

	private Run run(Object... args) throws Exception {
		return java(List.of("-jar", codeSource(Boot.class)), args);
	}

	/**
	 * Writes the descriptor name.egje, with the given extra information, in a folder of its own
	 * beside its two jars and its icon.
	 */
	private Path app(String name, String information) throws Exception {
		// One folder per application keeps the jar and icon urls of a and b apart, so each has its
		// own cached files.
		final Path dir = Files.createDirectories(home.resolve("src").resolve(name));
		Files.copy(helloJar, dir.resolve("hello.jar"));
		Files.copy(helloJar, dir.resolve("lib.jar"));
		Files.writeString(dir.resolve("icon.png"), "icon");
		// The root has no codebase attribute, so the empty value resolves to the descriptor's own
		// location and every href points beside it; the extra information text goes inside the
		// information element, as the system-cache test needs.
		return Files.writeString(dir.resolve(name + ".egje"), "<egje><information><title>" + name
				+ "</title><icon href=\"icon.png\"/><shortcut><desktop/></shortcut>" + information
				+ "</information><resources><jar href=\"hello.jar\"/><jar href=\"lib.jar\"/></resources>"
				+ "<application-desc main-class=\"Hello\"><argument>World</argument></application-desc></egje>");
	}

	/**
	 * Mirrors CacheUtil.getCacheFile for a file url: protocol "file", an empty host and the
	 * absolute path, so src/a/a.egje under home is cached at home/.egje/file followed by that
	 * whole path.
	 */
	private Path cached(Path source) {
		return Path.of(home + "/.egje/file" + source);
	}

	/**
	 * Formats the bundle's text as the launcher does, so the checks do not depend on the messages'
	 * wording.
	 */
	private static String message(String key, Object... args) {
		return MessageFormat.format(JNLPRuntime.getMessage(key), args);
	}

	@Test
	void usageOnNoArgumentsAndAfterAParseError() throws Exception {
		final Run none = run();
		assertEquals(0, none.status);
		assertTrue(none.out.startsWith("Usage: EgjeWebStart [options] <egje file>"), none.out);
		assertTrue(none.out.contains("-offline"), none.out);
		final Run unknown = run("-bogus");
		assertEquals(1, unknown.status);
		assertTrue(unknown.out.startsWith("Unrecognized option: -bogus\n\nUsage: EgjeWebStart"), unknown.out);
	}

	@Test
	void versionPrintsTheProjectVersion() throws Exception {
		assertTrue(run("-version").out.matches("Egje Web Start version: \\d[\\w.-]*\\s*"));
	}

	@Test
	void importCachesDescriptorJarsAndIconAndMakesARecordedShortcut() throws Exception {
		final Path app = app("a", "");
		final Run run = run("-silent", "-import", app);
		assertEquals(0, run.status);
		// With -silent a successful import prints nothing at all.
		assertEquals("", run.out);
		for (String name : List.of("a.egje", "hello.jar", "lib.jar", "icon.png")) {
			final Properties info = new Properties();
			try (InputStream in = Files.newInputStream(Path.of(cached(app.resolveSibling(name)) + ".info"))) {
				info.load(in);
			}
			assertEquals("file:" + app.resolveSibling(name), info.getProperty("url"));
		}
		final Path shortcut = home.resolve("Desktop/a.desktop");
		// The Exec line ends with the quoted path of the cached descriptor, since the shortcut
		// starts the launcher on that copy.
		assertTrue(Files.readString(shortcut).contains(" \"" + cached(app) + "\"\n"));
		assertTrue(Files.readString(Path.of(cached(app) + ".info")).contains("shortcuts=" + shortcut));
	}

	@Test
	void launchFromHttpRunsTheMainClassWithItsArguments() throws Exception {
		final Path app = app("a", "");
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Serves the file named by the request path from the application's folder; port 0 lets the
		// system choose a free one.
		server.createContext("/", exchange -> {
			final byte[] body = Files.readAllBytes(app.resolveSibling(exchange.getRequestURI().getPath().substring(1)));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			final Run run = run("-silent", "http://127.0.0.1:" + server.getAddress().getPort() + "/a.egje");
			assertEquals(0, run.status);
			assertEquals("Hello World", run.out.trim());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void launchFromTheCacheGoesThroughTheInfoUrl() throws Exception {
		final Path app = app("a", "");
		run("-silent", "-import", app);
		// The cached copy is launched by its path in the cache; the second part checks that a file
		// in the cache without a .info file is rejected.
		assertEquals("Hello World", run("-silent", cached(app)).out.trim());
		final Path stray = Files.writeString(home.resolve(".egje/stray.egje"), "");
		assertTrue(run("-silent", stray).out.contains(message("RCacheShortcutInvalid")));
	}

	@Test
	void viewerListsTheCache() throws Exception {
		// A fresh home has no cache yet.
		assertTrue(run("-viewer").out.endsWith("\nCache is empty\n"));
		final Path app = app("a", "");
		run("-silent", "-import", app);
		final String out = run("-viewer").out;
		// Applications, other resources and jars are listed in that order, each under its heading.
		assertTrue(out.startsWith("Location: " + home.resolve(".egje") + "\n\nApplications\n-------------\nfile:" + app
				+ "\n\nResources\n---------\nfile:" + app.resolveSibling("icon.png") + "\n\nJars\n----\n"), out);
		assertTrue(out.contains("file:" + app.resolveSibling("lib.jar")), out);
	}

	@Test
	void uninstallWithADescriptorRemovesOnlyThatApplication() throws Exception {
		final Path a = app("a", "");
		final Path b = app("b", "");
		run("-silent", "-import", a);
		run("-silent", "-import", b);
		assertEquals(0, run("-uninstall", a).status);
		assertFalse(Files.exists(cached(a)));
		assertFalse(Files.exists(cached(a.resolveSibling("hello.jar"))));
		assertFalse(Files.exists(home.resolve("Desktop/a.desktop")));
		assertTrue(Files.exists(cached(b.resolveSibling("hello.jar"))));
		assertTrue(Files.exists(home.resolve("Desktop/b.desktop")));
	}

	@Test
	void uninstallAloneRemovesEveryShortcutAndTheCache() throws Exception {
		run("-silent", "-import", app("a", ""));
		assertEquals(0, run("-uninstall").status);
		assertFalse(Files.exists(home.resolve(".egje")));
		assertFalse(Files.exists(home.resolve("Desktop/a.desktop")));
	}

	@Test
	void clearCacheComesFirstThenTheRestRuns() throws Exception {
		run("-silent", "-import", app("a", ""));
		// The cache is cleared before the viewer lists it, and the shortcut goes with it.
		assertTrue(run("-cc", "-viewer").out.endsWith("\nCache is empty\n"));
		assertFalse(Files.exists(home.resolve("Desktop/a.desktop")));
	}

	@Test
	void offlineRunsFromTheCacheAndFailsWithoutIt() throws Exception {
		final Path app = app("a", "");
		// The descriptor is given as a url, the same string the offline run uses later; the
		// sources are deleted next, so that run can only succeed from the cache.
		run("-silent", "-import", "file:" + app);
		for (String name : List.of("a.egje", "hello.jar", "lib.jar")) {
			Files.delete(app.resolveSibling(name));
		}
		assertEquals("Hello World", run("-silent", "-offline", "file:" + app).out.trim());
		final Path other = app("b", "");
		// b was never imported, so offline its descriptor is missing from the cache.
		assertTrue(run("-silent", "-offline", "file:" + other).out.contains(message("CNotCached", "file:" + other)));
	}

	@Test
	void verbosePrintsTheLocationAndTheBaseDir() throws Exception {
		final Path app = app("a", "");
		final String out = run("-silent", "-verbose", "-import", app).out;
		assertTrue(out.contains(message("BFileLoc") + ": " + app + "\n"), out);
		assertTrue(out.contains("Base dir:" + home.resolve(".egje") + "\n"), out);
	}

	@Test
	void debugTakesItsValueAndTheDescriptorStillRuns() throws Exception {
		// "ssl" is consumed as the value of -debug, so the descriptor after it is still taken as
		// the file to launch.
		assertEquals("Hello World", run("-silent", "-debug", "ssl", app("a", "")).out.trim());
	}

	@Test
	void systemCacheMustExistAndThenServesALaunchReadOnly() throws Exception {
		final Path system = home.resolve("system");
		final Path app = app("a", "<system-cache>" + system + "</system-cache>");
		// A system cache that does not exist yet fails the launch.
		assertTrue(run("-silent", app).out.contains(message("LSystemCacheError", system)));
		Files.createDirectory(system);
		run("-silent", "-import", app);
		assertEquals("Hello World", run("-silent", app).out.trim());
		final Path lib = app.resolveSibling("lib.jar");
		// The system cache uses the same file/path layout as the user cache; with the jar gone,
		// the read-only cache fetches nothing and the launch fails.
		Files.delete(Path.of(system + "/file" + lib));
		assertTrue(run("-silent", app).out.contains(message("CNotCached", "file:" + lib)));
	}

	@Test
	void failureWithoutSilentShowsProgressThenTheErrorDialogAndEndsWithOne() throws Exception {
		final Path app = app("a", "");
		final Path lib = app.resolveSibling("lib.jar");
		Files.delete(lib);
		// Without -silent the status dialog appears; the helper presses its button once the error
		// shows, and the test classes go on the class path so it can be found.
		final Run run = java(List.of("-cp", codeSource(Boot.class) + File.pathSeparator + codeSource(BootIT.class),
				ErrorDialogCloser.class.getName()), app);
		assertEquals(1, run.status);
		// lib.jar was deleted, so its download fails; the checks cover the progress line and each
		// part of the error dialog: summary, exception, descriptor text and stack trace.
		for (String shown : List.of(message("statusDownloadingUrl", "file:" + lib), message("cannotUpdateTheApp"),
				"java.io.FileNotFoundException: " + lib, "<title>a</title>", "at netx.jnlp.cache.CacheUtil.download")) {
			assertTrue(run.out.contains(shown), shown + " in " + run.out);
		}
	}

	@Test
	void descriptorAndLaunchErrorsSayWhatIsWrong() throws Exception {
		final Path app = app("a", "");
		// An unclosed root, then a descriptor without application-desc, then one whose main class
		// is in no jar, each yield its own message.
		Files.writeString(app, "<egje>");
		assertTrue(run("-silent", app).out.contains(message("PNotWellFormed", "")));
		Files.writeString(app, "<egje><information><title>a</title></information></egje>");
		assertTrue(run("-silent", app).out.contains(message("PMissing", "application-desc main-class")));
		Files.writeString(app, "<egje><information><title>a</title></information><application-desc main-class=\"Nope\"/></egje>");
		assertTrue(run("-silent", app).out.contains(message("LMainClassNotFound", "Nope")));
	}
}
