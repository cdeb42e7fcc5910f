/*
 * The launcher's modal status dialog: shows the progress of the downloads, or an error with its
 * details and a button that closes the dialog.
 */
package netx.jnlp.ui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class StatusDlg extends JDialog {
	private final JLabel progress = new JLabel();

	public StatusDlg() {
		super((Frame) null, true);
		final JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		add(progress, BorderLayout.CENTER);
		add(bar, BorderLayout.SOUTH);
		setSize(500, 100);
		setLocationRelativeTo(null);
	}

	/**
	 * Returns the version in the manifest of the jar that holds the launcher.
	 */
	public static String getImplVersion() {
		return StatusDlg.class.getPackage().getImplementationVersion();
	}

	public void showProgres(String text) {
		progress.setText(text);
	}

	/**
	 * Replaces the progress with the error's message, exception, descriptor text and stack trace,
	 * and a button that closes the dialog.
	 */
	public void showError(String message, String exception, String descriptorText, String stackTrace) {
		getContentPane().removeAll();
		final JTextArea details = new JTextArea(String.join("\n\n", message, exception, descriptorText, stackTrace), 25, 80);
		details.setEditable(false);
		add(new JScrollPane(details), BorderLayout.CENTER);
		final JButton close = new JButton(Messages.str("close"));
		close.addActionListener(e -> dispose());
		add(close, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}
}
