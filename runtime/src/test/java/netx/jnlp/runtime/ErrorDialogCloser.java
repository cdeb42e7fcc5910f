/*
 * Test helper: runs Boot and, once a window with a button is up, prints the text of every window
 * shown and presses the button, as a user closing the error dialog would.
 */
package netx.jnlp.runtime;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

public class ErrorDialogCloser {

	public static void main(String[] args) {
		new Timer(200, e -> {
			final StringBuilder text = new StringBuilder();
			final JButton[] button = new JButton[1];
			for (Window window : Window.getWindows()) {
				if (window.isShowing()) {
					collect(window, text, button);
				}
			}
			if (button[0] != null) {
				System.out.println(text);
				button[0].doClick();
			}
		}).start();
		Boot.main(args);
	}

	private static void collect(Component component, StringBuilder text, JButton[] button) {
		if (component instanceof JLabel) {
			text.append(((JLabel) component).getText()).append('\n');
		} else if (component instanceof JTextComponent) {
			text.append(((JTextComponent) component).getText()).append('\n');
		} else if (component instanceof JButton) {
			button[0] = (JButton) component;
		} else if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				collect(child, text, button);
			}
		}
	}
}
