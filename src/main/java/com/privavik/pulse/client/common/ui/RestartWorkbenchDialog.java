/*
 * Asks the user, after software updates, whether to restart the workbench now, and restarts it if
 * they choose Restart Now.
 */
package com.privavik.pulse.client.common.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class RestartWorkbenchDialog {
	
	public static final void showRestartWorkbenchDialog() {

		//Restart the Eclipse workbench if they want to
		Display.getDefault().asyncExec(new Runnable(){
			public void run() {
				// asyncExec queues the dialog so the caller never waits; default index 1 makes
				// Later the default button.
				MessageDialog dialog = new MessageDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Restart Workbench?", null, //$NON-NLS-1$
						"To finish applying the software updates to this running instance, you will need to restart your Eclipse workbench.", //$NON-NLS-1$
						MessageDialog.QUESTION, new String[]{"Restart Now", "Later"}, 1); //$NON-NLS-1$ //$NON-NLS-2$
				dialog.setBlockOnOpen(true);
				// open returns the pressed button's index, and Restart Now is index 0, which
				// equals OK.
				if(dialog.open() == MessageDialog.OK)
					PlatformUI.getWorkbench().restart();
			}
		});
	}

}
