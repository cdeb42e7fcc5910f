/*
 * Parses command-line options with Commons CLI and runs one action against the application cache:
 * list it, clear it, uninstall an application, import one, or import one and then launch it in a
 * forked process. main parses the arguments, applies the verbose and offline settings to
 * JNLPRuntime, then passes the parsed line to run. run fixes the base directory, switches it to a
 * system cache if the descriptor names one, initializes the runtime and dispatches. Descriptor
 * locations may be local files, URLs, or files inside the cache whose companion .info file stores
 * the original URL. Failures are printed and, when a UI is shown, also reported in a dialog before
 * the JVM exits.
 */
package netx.jnlp.runtime;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

import netx.jnlp.JNLPFile;
import netx.jnlp.LaunchException;
import netx.jnlp.Launcher;
import netx.jnlp.cache.CacheEntry;
import netx.jnlp.cache.CacheUtil;
import netx.jnlp.cache.Resource;
import netx.jnlp.cache.SimpleDownloadIndicator;
import netx.jnlp.cache.UpdatePolicy;
import netx.jnlp.ui.Messages;
import netx.jnlp.ui.StatusDlg;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;

/**
 * Bootstrap for the netx.jnlp classes.  Provides a simple command
 * line interface for the JNLP file parsing/downloading system.
 *
 * @see JNLPRuntime
 */
public final class Boot {

	
	/**
	 * Long option names; each string is both the flag typed on the command line and the key passed
	 * to hasOption.
	 */
	private static final String OPTION_SILENT = "silent";
	private static final String OPTION_IMPORT = "import";
	private static final String OPTION_VIEWER = "viewer";
	private static final String OPTION_UNINSTALL = "uninstall";
	private static final String OPTION_OFFLINE = "offline";
	private static final String OPTION_VERBOSE = "verbose";
	private static final String OPTION_DEBUG = "debug";
	private static final String OPTION_HELP = "help";
	private static final String OPTION_VERSION = "version";
	/**
	 * The clear-cache flag is added only in parseCmdLine, so printHelp, which builds its options
	 * from createOptions alone, never lists it.
	 */
	private static final String OPTION_CLEAR_CACHE = "cc";

	public Boot() {
	}

	/**
	 * Convenience method for internationalizing strings.
	 *
	 * @see JNLPRuntime#getMessage
	 */
	public static String R(String key) {
		return JNLPRuntime.getMessage(key);
	}

	/**
	 * Returns the parsed line only on the normal path; help, version and parse errors print output
	 * and end the JVM with status 0. The trailing null return exists only to satisfy the compiler
	 * after System.exit.
	 */
	static CommandLine parseCmdLine(String[] args) {
		final CommandLineParser parser = new DefaultParser();
		try {
			final Options options = createOptions();
			options.addOption(new Option(OPTION_CLEAR_CACHE, "clear cache, undocumented"));
            final CommandLine cmdLine = parser.parse(options, args);

            // An empty argument array counts as a help request, so running with no arguments
            // prints usage and exits.
            if ((args.length == 0) || cmdLine.hasOption(OPTION_HELP)) {
                printHelp(0);
                System.exit(0);
            }

            if (cmdLine.hasOption(OPTION_VERSION)) {
				System.out.println("Egje Web Start version: " + JNLPRuntime.getImplVersion());
				System.exit(0);
            }

            if (cmdLine.hasOption(OPTION_DEBUG)) {
                // The debug option is the only one with a required value, which becomes the
                // javax.net.debug system property read by JSSE to trace SSL/TLS traffic; for
                // example "-debug all" sets it to "all" before any download starts.
                System.setProperty("javax.net.debug", cmdLine.getOptionValue(OPTION_DEBUG));
            }

			// The remaining positional arguments are read later by createFile, which uses only the
			// first one as the descriptor location.
			cmdLine.getArgList();//We expect one (but untracked)
			return cmdLine;
		} catch (ParseException e) {
			System.out.println(e.getMessage() + "\n");
			printHelp(1);
			System.exit(0);
		}
		return null;
	}

	private static Options createOptions() {
		final Options options = new Options();
		options.addOption(new Option(OPTION_HELP, "print this message"));
		options.addOption(new Option(OPTION_VERSION, "print version"));
		options.addOption(new Option(OPTION_VERBOSE, "display additional output"));
		options.addOption(new Option(OPTION_DEBUG, true, "debuging SSL/TLS connections"));
		options.addOption(new Option(OPTION_OFFLINE, "use the cached copies only"));
		options.addOption(Option.builder(OPTION_VIEWER).desc("show content of of user/system cache").build());
        options.addOption(Option.builder(OPTION_UNINSTALL).desc("remove the application(s) from the cache").build());
		options.addOption(Option.builder(OPTION_IMPORT).desc("import the application to the cache").build());
        options.addOption(Option.builder(OPTION_SILENT).desc("run silently(with no user interface)").build());
		return options;
	}

	private static void printHelp(int status) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.setSyntaxPrefix("Usage: ");
		// printHelp ends the JVM itself with the given status (1 after a parse error), so code after
		// any call to it does not run.
		formatter.printHelp("EgjeWebStart [options] <egje file>", createOptions());
		System.exit(status);
	}

	/**
	 * The main() method is invoked by the runtime to execute the specified
	 * JNLP file.
	 */
	public static void main(String[] argsIn) {
		// parseCmdLine either returns a non-null result or has already exited, so cmdLine is not
		// null checked here.
		final CommandLine cmdLine = parseCmdLine(argsIn);

		//Verbose (this is needed in order for the messages to arrive before we call run)
		{
			if (cmdLine.hasOption(OPTION_VERBOSE)) {
				JNLPRuntime.setDebug(true);
			}
		}

		//Offline:
		{
			if (cmdLine.hasOption(OPTION_OFFLINE)) {
				JNLPRuntime.setDefaultUpdatePolicy(UpdatePolicy.NEVER);
			}
		}

		run(cmdLine);
	}

	/**
	 * Performs the requested action: view cache, uninstall, import or launch.
	 */
	static void run(final CommandLine cmdLine) {
		// silent starts as true so that an exception thrown before the real flag is computed, such
		// as in setBaseDir, prints a stack trace rather than opening an error dialog.
		boolean silent = true;
		JNLPFile jnlpFile = null;
		boolean launching = false;
		StatusDlg dlg = null;

		try {
			JNLPRuntime.setBaseDir(getBaseDir());

			// Clearing the cache happens before anything else, and the run then continues with
			// whatever other action was requested.
			if (cmdLine.hasOption(OPTION_CLEAR_CACHE)) {
				uninstallAll();
			}

			// Check for silent
			silent = cmdLine.hasOption(OPTION_SILENT) || cmdLine.hasOption(OPTION_UNINSTALL) ||
					cmdLine.hasOption(OPTION_VIEWER);

            // Uninstall and viewer imply silent mode. Otherwise a status dialog is shown on the
            // Swing event thread and installed as the default download indicator so downloads
            // report progress into it.
            if (!silent) {
                dlg = new StatusDlg();
                dlg.showProgres(Messages.str("statusDownloading"));
                dlg.setTitle(Messages.str("statusStartingTitle") + " - Egje Web Start " + StatusDlg.getImplVersion());

                // dlg is assigned more than once, so the lambda needs this final copy.
                final StatusDlg lDlg = dlg;
                SwingUtilities.invokeLater(() -> lDlg.setVisible(true));

                JNLPRuntime.setDefaultDownloadIndicator(new SimpleDownloadIndicator(dlg));
            } else {
                JNLPRuntime.setHeadless(true);
            }

			jnlpFile = createFile(cmdLine);

            boolean usingSystemCache = false;
            if (jnlpFile != null) {
                final String systemCacheLocation = jnlpFile.getInformation().getSystemCacheLocation();

                // A non-empty system cache location must already exist. For example, a missing
                // "/opt/apps/cache" raises a LaunchException whose text is LSystemCacheError
                // formatted with that path.
                if ((systemCacheLocation != null) && (systemCacheLocation.length() > 0)) {
                    final File installDir = new File(systemCacheLocation);
                    if (!installDir.exists()) {
                        final String msg = MessageFormat.format(R("LSystemCacheError"), systemCacheLocation);
                        throw new LaunchException(jnlpFile, null, R("LSFatal"), R("LCLaunching"), msg,
                                                  msg);
                    }

                    usingSystemCache = true;
                    JNLPRuntime.setBaseDir(new File(systemCacheLocation));

                    // Resource state gathered during the first parse is cleared, and the
                    // descriptor is parsed again with the system cache as the base directory.
                    Resource.clearResources();
                    jnlpFile = createFile(cmdLine);
                }
            }

			if (JNLPRuntime.isDebug()) {
				System.out.println("Base dir:" + JNLPRuntime.getBaseDir());
			}
			// The runtime is initialized only after the base directory is final.
			JNLPRuntime.initialize();



            if (cmdLine.hasOption(OPTION_VIEWER)) {
                viewCache();
                System.exit(0);
            }

            // Uninstall without a location clears the whole cache, and uninstall with one removes
            // only that application. Without a location and without uninstall, help is printed and
            // the JVM exits.
            if (cmdLine.hasOption(OPTION_UNINSTALL) && (cmdLine.getArgList().size() == 0)) {
                uninstallAll();
                System.exit(0);
            } else if (jnlpFile == null) {
                printHelp(0);
            } else {
                final Launcher launcher = new Launcher();

                if (cmdLine.hasOption(OPTION_UNINSTALL)) {
                    launcher.doUninstall(jnlpFile);
                } else {
                    // An application bundled in a system cache runs with a read-only cache, unless
                    // this is an import, which has to write to it.
                    if (!cmdLine.hasOption(OPTION_IMPORT) && usingSystemCache) {
                        //Bundled applications
                        JNLPRuntime.setCacheReadOnly(true);
                    }

                    launcher.createIcons(jnlpFile);
                    // dlg is null in silent mode. Import downloads into the cache; launching is
                    // set just before the fork so that an error dialog picks the "cannot launch"
                    // text rather than "cannot update".
                    launcher.doImport(dlg, jnlpFile);

                    if (!cmdLine.hasOption(OPTION_IMPORT)) {
                        launching = true;
                        launcher.launchViaFork(jnlpFile);
                    }
                }
            }

		} catch (Exception ex) {
			// The console gets the stack trace in silent or debug mode; the dialog appears only
			// when not silent, and fatalErrorDlg ends the JVM with status 1.
			if (JNLPRuntime.isDebug() || silent) {
				ex.printStackTrace();
			}
            if (!silent) {
                fatalErrorDlg(launching, jnlpFile, ex);
            }

		} finally {
			if (dlg != null) {
				dlg.setVisible(false);
			}
			// An import-only run ends the JVM here with status 0, including after an error in
			// silent mode, where the catch block does not exit.
			if(cmdLine.hasOption(OPTION_IMPORT)) {
				System.exit(0);
			}
		}
	}

	/**
	 * Deletes the shortcuts of all cached applications and then the whole cache directory.
	 */
	private static void uninstallAll() {
		try {
			// Walks the base directory recursively for descriptor files with the listed extension
			// and deletes each existing shortcut path their cache entries record, then deletes the
			// whole directory. Any IOException stops the walk and is only printed to stderr.
			for (File jnlpFile : FileUtils.listFiles(JNLPRuntime.getBaseDir(), new String[]{"egje"}, true)) {
				final CacheEntry entry = new CacheEntry(jnlpFile);
				for (String shortcut : entry.getShortcutLocations()) {
					File f = new File(shortcut);
					if (f.exists()) {
						f.delete();
					}
				}
			}
			//Remove dir
			FileUtils.deleteDirectory(JNLPRuntime.getBaseDir());
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

    /**
     * Prints the cached applications, resources and jars.
     */
    private static void viewCache() {
        // Each .info file is a properties file whose "url" key names a cached source. It is
        // classified by suffix: a url ending in .jar goes under Jars, one ending in .png goes
        // under Resources. Files without a url are skipped, and unreadable ones are printed and
        // skipped.
        final Collection<File> infoFiles = FileUtils.listFiles(JNLPRuntime.getBaseDir(), new String[]{"info"}, true);

        final Properties p = new Properties();
        final List<String> applications = new ArrayList<>();
        final List<String> jars = new ArrayList<>();
        final List<String> resources = new ArrayList<>();

        for (File item : infoFiles) {
            // The Properties object is reused, so it is cleared to keep a file lacking "url" from
            // inheriting the previous file's value.
            p.clear();
            try (final InputStream in = new BufferedInputStream(new FileInputStream(item))) {

                p.load(in);

                final String url = p.getProperty("url");

                if (url != null) {
                    if (url.endsWith(".egje")) {
                        applications.add(url);
                    } else if (url.endsWith(".jar")) {
                        jars.add(url);
                    } else {
                        resources.add(url);
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        System.out.println("Location: " + JNLPRuntime.getBaseDir() + "\n");
        if (applications.size() > 0) {
            System.out.println("Applications");
            System.out.println("-------------");
            System.out.println(String.join("\n", applications));
            System.out.println();
        }
        if (resources.size() > 0) {
            System.out.println("Resources");
            System.out.println("---------");
            System.out.println(String.join("\n", resources));
            System.out.println();
        }
        if (jars.size() > 0) {
            System.out.println("Jars");
            System.out.println("----");
            System.out.println(String.join("\n", jars));
            System.out.println();
        }

        // The empty-cache line appears only when all three lists are empty.
        if ((applications.size() == 0) && (resources.size() == 0) && (jars.size() == 0)) {
            System.out.println("Cache is empty");
        }
    }

    /**
     * Returns formatted exception stack trace as a single string
     */
    public static String getExceptionStackTraceString(Throwable e) {
        // The PrintWriter is closed to flush it before the StringWriter's contents are read.
        StringWriter w = new StringWriter();
        PrintWriter pw = new PrintWriter(w);
        e.printStackTrace(pw);
        pw.close();
        return w.toString();
    }

    /**
	 * Displays a dlg box with error message + exception details
	 * This is used when we fail in command-line mode
	 */
	private static void fatalErrorDlg(boolean launching, JNLPFile jnlpFile,  Exception ex) {
		try {
			StatusDlg dlg = new StatusDlg();
			// A LaunchException shows its own message; any other exception gets a generic message
			// chosen by whether the launch had begun.
			String statusMsg = (ex instanceof LaunchException)? ex.getMessage() : Messages.str(launching ? "cannotLaunchTheApp" : "cannotUpdateTheApp");
			// The descriptor text is passed when a descriptor was parsed, otherwise an empty
			// string.
			dlg.showError(statusMsg, ex.toString(), jnlpFile == null ? "" : jnlpFile.getText(), getExceptionStackTraceString(ex));

			dlg.setVisible(true);
			dlg.dispose();
		} catch (Exception e) {
			e.printStackTrace();
		}

		ex.printStackTrace();
		System.exit(1);
	}

	/**
	 * Parse the command line and create the JNLPFile object.
	 */
	private static JNLPFile createFile(CommandLine cmdLine) throws netx.jnlp.ParseException, MalformedURLException, IOException, LaunchException {
        final List<String> argList = cmdLine.getArgList();
        // With no positional argument this returns null, which run treats as "uninstall
        // everything" or "print help".
        if (argList.size() == 0) {
            return null;
        }

        return createFile(argList.get(0));
	}

	/**
	 * Create the JNLPFile object for the given location.
	 *
	 */
	private static JNLPFile createFile(String location) throws IOException, FileNotFoundException, netx.jnlp.ParseException, MalformedURLException, LaunchException {
		if (JNLPRuntime.isDebug()) {
			System.out.println(R("BFileLoc")+": "+location);
		}

		/*Since we now place shortcuts around the disk, we must be able to
		resolve them
		*/
		URL url = null;
		// Backslashes become slashes only for this existence check; the .info path below is built
		// from the unchanged location string.
		final File file = new File(location.replace('\\', '/'));
		if (file.exists()) {
			// An existing file inside the cache is a shortcut, resolved by recursing on the "url"
			// stored in its .info file, which may itself be a file or a URL. A missing or empty
			// url deletes the .info file, and a missing .info file or url raises
			// RCacheShortcutInvalid.
			if (CacheUtil.isInsideCache(file)) {
				final File infoFile = new File(location + ".info");
				if (infoFile.exists()) {
					final Properties p = new Properties();


					try (final FileInputStream in = new FileInputStream(infoFile)) {
						p.load(in);
					}

					final String origUrl = p.getProperty("url");

					if ((origUrl != null) && (origUrl.length() > 0)) {
						return createFile(origUrl);
					}

					//The file is invalid
					infoFile.delete();
				}

				throw new LaunchException(R("RCacheShortcutInvalid"));
			}

			// Existing files outside the cache become file URLs. Other strings must parse as URLs,
			// or a MalformedURLException is thrown.
			url = file.toURI().toURL();
		} else {
			url = new URL(location);
		}

		return new JNLPFile(url, true);
	}

	/**
	 * Returns base directory. If default base directory is
	 * null, ur user cannot be determine.
	 */
	private static File getBaseDir() throws LaunchException {
		// Throws rather than return null, which would put the cache in the working directory.
		File basedir = JNLPRuntime.getDefaultBaseDir();
		if (basedir == null) {
			throw new LaunchException(R("BNoBase"));
		}
		return basedir;
	}
}
