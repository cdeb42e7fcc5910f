/*
 * Shows each download of the cache in the status dialog.
 */
package netx.jnlp.cache;

import java.net.URL;
import java.text.MessageFormat;

import netx.jnlp.ui.Messages;
import netx.jnlp.ui.StatusDlg;

public class SimpleDownloadIndicator {
	private final StatusDlg dlg;

	public SimpleDownloadIndicator(StatusDlg dlg) {
		this.dlg = dlg;
	}

	/**
	 * Reports that the resource at the url is being fetched.
	 */
	public void progress(URL url) {
		dlg.showProgres(MessageFormat.format(Messages.str("statusDownloadingUrl"), url));
	}
}
