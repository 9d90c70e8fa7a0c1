package com.privavik.pulse.client.common.ui.tests;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Answers a dialog of the workbench as a user would: waits on the UI thread
 * for its shell, then works its widgets.
 */
public class Dialogs {

	/**
	 * Runs the answer on the first visible shell with the given title, and
	 * closes the shell if the answer left it open.
	 * 
	 * @return counted down once the answer has run
	 */
	public static CountDownLatch answer(final String title, final Consumer<Shell> answer) {
		final CountDownLatch answered = new CountDownLatch(1);
		final Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && title.equals(shell.getText())) {
						try {
							answer.accept(shell);
						} finally {
							// The answer may already have closed the shell by pressing a button,
							// so only a shell still open is closed.
							if (!shell.isDisposed())
								shell.close();
							// Counted down even when the answer throws, so a test awaiting the
							// latch does not wait for a failed answer.
							answered.countDown();
						}
						return;
					}
				}
				// No visible shell with the title yet, so look again on the UI thread in 100 ms;
				// this retries until such a shell appears.
				display.timerExec(100, this);
			}
		});
		return answered;
	}

	/**
	 * Returns the controls of the given type under the parent, in the order
	 * of the dialog.
	 */
	public static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Depth first, each control before its children, so indices follow the dialog's layout.
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				found.addAll(find((Composite) child, type));
		}
		return found;
	}

	/**
	 * Returns the button with the given label, or null.
	 */
	public static Button button(Shell shell, String label) {
		for (Button button : find(shell, Button.class)) {
			// Mnemonic markers are ignored on both sides, so "&OK" matches "OK".
			if (button.getText().replace("&", "").equals(label.replace("&", "")))
				return button;
		}
		return null;
	}

	public static void press(Shell shell, String label) {
		// Fires the selection listeners directly; a label with no button gives a
		// NullPointerException.
		button(shell, label).notifyListeners(SWT.Selection, new Event());
	}
}
