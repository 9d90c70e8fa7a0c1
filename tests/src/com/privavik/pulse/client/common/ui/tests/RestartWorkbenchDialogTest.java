/*
 * Checks that "Later" closes the restart prompt without a restart request and that "Restart Now"
 * makes one. A workbench listener records and vetoes each shutdown, so the workbench stays up for
 * the test.
 */
package com.privavik.pulse.client.common.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.ui.RestartWorkbenchDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

public class RestartWorkbenchDialogTest {

	@Test
	public void restartNowAsksTheWorkbenchToRestartAndLaterDoesNot() throws Exception {
		final List<String> shutdowns = new CopyOnWriteArrayList<>();
		IWorkbench workbench = PlatformUI.getWorkbench();
		// Returning false vetoes the shutdown, and the added entry marks the moment the restart
		// was requested.
		IWorkbenchListener veto = new IWorkbenchListener() {
			public boolean preShutdown(IWorkbench workbench, boolean forced) {
				shutdowns.add("restart");
				return false;
			}

			public void postShutdown(IWorkbench workbench) {
			}
		};
		workbench.addWorkbenchListener(veto);
		try {
			// "Later" goes first, so its marker is recorded before any restart request.
			for (String label : new String[] { "Later", "Restart Now" }) {
				RestartWorkbenchDialog.showRestartWorkbenchDialog();
				// The await fails the test if no shell with this title appears and is answered
				// within 60 seconds.
				assertTrue(Dialogs.answer("Restart Workbench?", shell -> Dialogs.press(shell, label))
						.await(60, TimeUnit.SECONDS));
				// the dialog's runnable has returned once the UI thread runs this
				workbench.getDisplay().syncExec(() -> shutdowns.add(label));
			}
		} finally {
			workbench.removeWorkbenchListener(veto);
		}
		// "restart" appears only between the two markers, so only "Restart Now" reached
		// preShutdown, and it did so before its own marker.
		assertEquals(List.of("Later", "restart", "Restart Now"), shutdowns);
	}
}
