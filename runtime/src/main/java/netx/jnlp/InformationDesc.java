/*
 * The information part of a descriptor: the title, the icon, whether a desktop shortcut is wanted
 * and the system cache location.
 */
package netx.jnlp;

import java.net.URL;

public class InformationDesc {
	private final String title;
	private final URL icon;
	private final boolean desktopShortcut;
	private final String systemCacheLocation;

	public InformationDesc(String title, URL icon, boolean desktopShortcut, String systemCacheLocation) {
		this.title = title;
		this.icon = icon;
		this.desktopShortcut = desktopShortcut;
		this.systemCacheLocation = systemCacheLocation;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Returns the icon's location, or null when there is none.
	 */
	public URL getIcon() {
		return icon;
	}

	public boolean isDesktopShortcut() {
		return desktopShortcut;
	}

	/**
	 * Returns the system cache location, or null when the descriptor names none.
	 */
	public String getSystemCacheLocation() {
		return systemCacheLocation;
	}
}
