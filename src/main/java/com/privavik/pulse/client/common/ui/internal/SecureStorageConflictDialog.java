/*
 * A question dialog that offers to clean secure storage which could not be written in the new
 * format. openDialog shows it on the workbench display thread, blocks the caller until the user
 * answers, and reports whether the clean button was chosen. The dialog removes nothing itself; the
 * caller does any cleanup.
 */
package com.privavik.pulse.client.common.ui.internal;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class SecureStorageConflictDialog extends MessageDialog {

	/**
	 * Clean Secure Storage is button 0 and the default, so choosing it returns a code equal to OK.
	 */
	public SecureStorageConflictDialog(Shell parentShell) {
		super(
				parentShell, 
				"Secure Storage Compatibility Conflict",
				null, 
				"Pulse has detected a compatibility conflict in your secure storage.  Data could not be written using the new format.  It is likely that the existing secure storage was created with an Eclipse 3.5 or earler.\n\n" +
				"Would you like Pulse to clean your secure storage so that it can be used by 3.6 versions of Eclipse?  Doing so will remove stored passwords.", 
				MessageDialog.QUESTION, 
				new String[] {
						"Clean Secure Storage",
						IDialogConstants.CANCEL_LABEL
				}, 0);
	}
	
	public static boolean openDialog(){
		final IWorkbench workbench = PlatformUI.getWorkbench();
		// Starts false, so Cancel or closing the dialog reports false.
		final boolean[] clear = new boolean[1];
		clear[0] = false;
		workbench.getDisplay().syncExec(new Runnable(){
			public void run() {
				IWorkbenchWindow workbenchWindow = getActiveWindow();
				// The dialog is parented to the shell of the window picked below.
				SecureStorageConflictDialog dialog = new SecureStorageConflictDialog(workbenchWindow.getShell());
				int returnCode = dialog.open();
				if(returnCode == SecureStorageConflictDialog.OK){
					clear[0] = true;
				}
			}
			
			/**
			 * Returns the active workbench window.
			 * 
			 * @return the active workbench window, the focused or first
			 *         window if none is active, or null if there is none
			 */
			private IWorkbenchWindow getActiveWindow() {
				// Falls back first to a window whose shell has focus, then to the first window,
				// and gives null when there are no windows.
				IWorkbenchWindow activeWindow = workbench
						.getActiveWorkbenchWindow();
				if (activeWindow != null) {
					return activeWindow;
				}

				IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
				if (windows == null || windows.length == 0) {
					return null;
				}

				for (IWorkbenchWindow w : windows) {
					Shell shell = w.getShell();
					if (shell.isFocusControl()) {
						return w;
					}
				}

				return windows[0];
			}
			
		});
		return clear[0];
	}
}
