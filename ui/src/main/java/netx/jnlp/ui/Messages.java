/*
 * Looks up UI strings by key for the default locale, caching one resource bundle per locale and
 * returning a marked key when lookup fails.
 */
package netx.jnlp.ui;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
  protected static String BUNDLE_NAME = "netx.jnlp.ui.messages";
  private final static Map<Locale,ResourceBundle> rbs = new HashMap<>();

  public static String str(String key) {
    Locale locale = Locale.getDefault();
    // Czech falls back to the root bundle.
    if ("cs" .equals(locale.getLanguage())) {
      locale = Locale.ROOT;
    }
    try {
      return getRB(locale).getString(key);
    } catch (MissingResourceException e) {
      // A missing key such as title yields !title! instead of an exception, so the gap shows in
      // the UI.
      return '!'+key+'!';
    }
  }

  private static synchronized ResourceBundle getRB(Locale locale) {
    ResourceBundle rb = rbs.get(locale);
    // The first request for a locale loads the bundle; later calls reuse the cached one.
    if (rb == null) {
      rb = ResourceBundle.getBundle(BUNDLE_NAME, locale);
      rbs.put(locale, rb);
    }

    return rb;
  }
}
