/*
 * Checks that every message key the code names is in the one bundle, and that a missing key shows
 * as !key!.
 */
package netx.jnlp.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class MessagesTest {

	@Test
	void everyKeyInTheCodeIsInTheBundleAndAMissingOneIsMarked() throws Exception {
		assertEquals("!noSuchKey!", Messages.str("noSuchKey"));
		try (Stream<Path> files = Files.walk(Path.of(".."))) {
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().matches(".*/src/main/java/.*\\.java"))::iterator) {
				final Matcher key = Pattern.compile("(?:\\bR|str|getMessage)\\(\"(\\w+)\"\\)").matcher(Files.readString(file));
				while (key.find()) {
					assertFalse(Messages.str(key.group(1)).startsWith("!"), key.group(1) + " in " + file);
				}
			}
		}
	}
}
