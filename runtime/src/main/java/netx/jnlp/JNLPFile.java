/*
 * An application descriptor (.egje): a small JNLP-like XML file whose root may name a codebase, with
 * information (title, icon, shortcut, system-cache), resources (jar hrefs) and an application-desc
 * with its main-class and arguments. Relative hrefs resolve against the codebase, or against the
 * descriptor's own location when there is none.
 */
package netx.jnlp;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import netx.jnlp.cache.CacheUtil;
import netx.jnlp.runtime.JNLPRuntime;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JNLPFile {
	private final File file;
	private final String text;
	private final InformationDesc information;
	private final List<URL> jars = new ArrayList<>();
	private final String mainClass;
	private final List<String> arguments = new ArrayList<>();

	/**
	 * Reads the descriptor at the location; with useCache, through its copy in the cache.
	 */
	public JNLPFile(URL location, boolean useCache) throws IOException, ParseException {
		file = useCache ? CacheUtil.download(location) : null;
		text = IOUtils.toString(useCache ? file.toURI().toURL() : location, StandardCharsets.UTF_8);
		final Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
		} catch (ParserConfigurationException | SAXException e) {
			throw new ParseException(MessageFormat.format(JNLPRuntime.getMessage("PNotWellFormed"), e.getMessage()));
		}
		final URL codebase = new URL(location, doc.getDocumentElement().getAttribute("codebase"));
		final Element icon = first(doc, "icon");
		information = new InformationDesc(required(text(doc, "title"), "title"),
				icon == null ? null : new URL(codebase, icon.getAttribute("href")),
				first(doc, "desktop") != null, text(doc, "system-cache"));

		final NodeList jarList = doc.getElementsByTagName("jar");
		for (int i = 0; i < jarList.getLength(); i++) {
			jars.add(new URL(codebase, ((Element) jarList.item(i)).getAttribute("href")));
		}
		final Element app = first(doc, "application-desc");
		mainClass = required(app == null ? null : app.getAttribute("main-class"), "application-desc main-class");
		final NodeList argumentList = app.getElementsByTagName("argument");
		for (int i = 0; i < argumentList.getLength(); i++) {
			arguments.add(argumentList.item(i).getTextContent());
		}
	}

	private static Element first(Document doc, String tag) {
		return (Element) doc.getElementsByTagName(tag).item(0);
	}

	private static String text(Document doc, String tag) {
		final Element element = first(doc, tag);
		return element == null ? null : element.getTextContent().trim();
	}

	private static String required(String value, String part) throws ParseException {
		if ((value == null) || value.isEmpty()) {
			throw new ParseException(MessageFormat.format(JNLPRuntime.getMessage("PMissing"), part));
		}
		return value;
	}

	public InformationDesc getInformation() {
		return information;
	}

	/**
	 * Returns the descriptor's copy in the cache, or null when it was not read through the cache.
	 */
	public File getFileLocation() {
		return file;
	}

	public String getText() {
		return text;
	}

	public List<URL> getJars() {
		return jars;
	}

	public String getMainClass() {
		return mainClass;
	}

	public List<String> getArguments() {
		return arguments;
	}
}
