/*
 * Opens the credentials prompt on the test thread and works it on the UI thread to check its own
 * rules. OK is enabled only while both the user name and the password hold non-blank text. The
 * save choice and the domain come back to the caller, the domain trimmed. The save box is absent
 * when the dialog is opened with false.
 */
package com.privavik.pulse.client.common.ui.tests;

import static com.privavik.pulse.client.common.ui.tests.PulseUIServicesTest.LOCATION;
import static com.privavik.pulse.client.common.ui.tests.PulseUIServicesTest.TITLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.ui.PulseUIServices;
import com.privavik.pulse.client.common.ui.internal.Credentials;
import com.privavik.pulse.client.common.ui.internal.RemoteHostAuthenticationDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.p2.core.UIServices.AuthenticationInfo;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

public class RemoteHostAuthenticationDialogTest {

	/**
	 * The save check box is found by this label, with any mnemonic ampersands ignored.
	 */
	static final String SAVE = "Save credentials (may trigger secure login)";

	@Test
	public void okNeedsUserNameAndPasswordAndSaveChoiceComesBack() {
		// OK's state is recorded after each edit: empty fields, a blank password, both filled,
		// then a blank user name.
		final List<Boolean> enabled = new ArrayList<>();
		Dialogs.answer(TITLE, shell -> {
			List<Text> fields = Dialogs.find(shell, Text.class);
			Button ok = Dialogs.button(shell, IDialogConstants.OK_LABEL);
			enabled.add(ok.isEnabled());
			fields.get(0).setText("alice");
			fields.get(1).setText("   ");
			enabled.add(ok.isEnabled());
			fields.get(1).setText("s3cret");
			enabled.add(ok.isEnabled());
			fields.get(0).setText(" ");
			enabled.add(ok.isEnabled());
			fields.get(0).setText("alice");
			// The third text field takes the domain.
			fields.get(2).setText("CORP");
			Dialogs.button(shell, SAVE).setSelection(true);
			Dialogs.press(shell, IDialogConstants.OK_LABEL);
		});
		AuthenticationInfo info = new PulseUIServices().getUsernamePassword(LOCATION);
		// Only the step where both fields held non-blank text enabled OK; a blank password or a
		// blank name kept it disabled.
		assertEquals(List.of(false, false, true, false), enabled);
		assertEquals("alice", info.getUserName());
		assertTrue(info.saveResult());
	}

	@Test
	public void saveBoxIsHiddenWhenSavingCannotBeOffered() {
		// Starts true, so the assertion below can only pass if the answer ran and found no save
		// box.
		final boolean[] shown = { true };
		Dialogs.answer(TITLE, shell -> {
			shown[0] = Dialogs.button(shell, SAVE) != null;
			List<Text> fields = Dialogs.find(shell, Text.class);
			fields.get(0).setText("alice");
			fields.get(1).setText("s3cret");
			fields.get(2).setText(" CORP ");
			Dialogs.press(shell, IDialogConstants.OK_LABEL);
		});
		// Null previous credentials leave the fields empty, and false hides the save box.
		Credentials credentials = RemoteHostAuthenticationDialog.open(LOCATION, null, false);
		assertFalse(shown[0]);
		assertFalse(credentials.isStored());
		// " CORP " comes back trimmed.
		assertEquals("CORP", credentials.getDomain());
	}
}
