/*
 * Answers the storage conflict dialog twice while openDialog blocks on the test thread. The clean
 * button must give true and Cancel false.
 */
package com.privavik.pulse.client.common.ui.tests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.ui.internal.SecureStorageConflictDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.junit.jupiter.api.Test;

public class SecureStorageConflictDialogTest {

	static final String TITLE = "Secure Storage Compatibility Conflict";

	@Test
	public void cleanGivesTrueAndCancelGivesFalse() {
		// The answer is queued before openDialog blocks, so it is already polling for the shell.
		Dialogs.answer(TITLE, shell -> Dialogs.press(shell, "Clean Secure Storage"));
		assertTrue(SecureStorageConflictDialog.openDialog());

		Dialogs.answer(TITLE, shell -> Dialogs.press(shell, IDialogConstants.CANCEL_LABEL));
		assertFalse(SecureStorageConflictDialog.openDialog());
	}
}
