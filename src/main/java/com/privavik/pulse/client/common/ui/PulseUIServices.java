/*
 * Supplies the p2 provisioning engine with user prompts: a username and password for a repository
 * location, and trust confirmation for unsigned or untrusted content. Before a credential prompt
 * on Mac OS X, it tests secure storage by writing and removing a test node. If that fails, it asks
 * whether to wipe the default storage, and the save-password option is offered only when storage
 * works or was wiped. Prompts run on the SWT UI thread; from other threads they are dispatched
 * with syncExec and the answer is read back from a runnable.
 */
package com.privavik.pulse.client.common.ui;

import com.privavik.pulse.client.common.ui.internal.Credentials;
import com.privavik.pulse.client.common.ui.internal.RemoteHostAuthenticationDialog;
import com.privavik.pulse.client.common.ui.internal.SecureStorageConflictDialog;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.internal.security.storage.friends.InternalExchangeUtils;
import org.eclipse.equinox.p2.core.UIServices;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class PulseUIServices extends UIServices {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.equinox.p2.core.UIServices#getUsernamePassword(java.lang .String)
	 */
	public AuthenticationInfo getUsernamePassword(String location) {
		// Passing no previous info means the dialog opens without a prefilled user name.
		return getUsernamePassword(location, null);
	}

	private boolean canSavePassword() {
		boolean result = true;
		// Platforms other than Mac OS X skip the storage test and always allow saving.
		if (!isMac())
			return result;
		
		if(isSecureStorageFailing()) {
			result = false;
			// Agreeing deletes the default secure storage, losing any passwords saved there;
			// declining keeps it and hides the save option.
			if(SecureStorageConflictDialog.openDialog()) {
				InternalExchangeUtils.defaultStorageDelete();
				result = true;
			}
		} 
		return result;
	}
	
	private boolean isMac() {
		return Platform.getOS().equals(Platform.OS_MACOSX);
	}

	/**
	 * Returns true if any exception is thrown while clearing a leftover test node or while
	 * writing, flushing and removing new test values.
	 */
	private boolean isSecureStorageFailing() {
		boolean failing = false;
		
		ISecurePreferences preferences = SecurePreferencesFactory.getDefault();
		String testNodeName = "org.eclipse.equinox.p2.repository/testKey"; //$NON-NLS-1$
		try {
			// Clears a node left by an earlier test so the write below starts from a fresh node.
			if (preferences.nodeExists(testNodeName))
				preferences.node(testNodeName).removeNode();
		} catch (Exception e) {
			failing = true;
		}
		ISecurePreferences testNode = preferences.node(testNodeName);
		try {
			// The true flag asks for encrypted values, so the test covers the encryption path as
			// well as plain writes.
			testNode.put( "username", "testUser", true ); //$NON-NLS-1$ //$NON-NLS-2$
			testNode.put( "password", "testPassword", true ); //$NON-NLS-1$ //$NON-NLS-2$
			// Flushing writes to persistent storage, where a format conflict would show up.
			testNode.flush();
			if (preferences.nodeExists(testNodeName))
				preferences.node(testNodeName).removeNode();
		} catch (Exception e) {
			failing = true;
		}
		return failing;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.equinox.p2.core.UIServices#getUsernamePassword(java.lang .String,
	 * org.eclipse.equinox.p2.core.UIServices.AuthenticationInfo)
	 */
	public AuthenticationInfo getUsernamePassword(final String location,
			final AuthenticationInfo previousInfo) {
		// Checked on the calling thread before dispatching; the conflict dialog does its own
		// syncExec.
		boolean canSavePassword = canSavePassword();

		// A null current display means this thread is not the UI thread.
		if (Display.getCurrent() == null) {
			/*
			 * Not on the UI thread: prompt for authentication by dispatching
			 * to the UI thread.
			 */
			PromptForAuthenticationRunnable runnable = new PromptForAuthenticationRunnable(
					previousInfo, location, canSavePassword);
			Display.getDefault().syncExec(runnable);
			// syncExec waits until run has finished, so the runnable already holds the answer
			// here.
			return runnable.getAuthenticationInfo();

		}
		return promptForAuthenticationInfo(location, previousInfo,
				canSavePassword);

	}

	/**
	 * Prompt the user to retrieve authentication info.
	 * 
	 * @param location
	 *            URL prompt area
	 * @param previousInfo
	 *            previous authentication info
	 * @param canSavePassword
	 *            true if should show save password button
	 * @return the authentication, null if cancelled
	 */
	protected AuthenticationInfo promptForAuthenticationInfo(String location,
			AuthenticationInfo previousInfo, boolean canSavePassword) {
		// Previous user name and password prefill the dialog; a null result means the user
		// cancelled.
		Credentials credentials = RemoteHostAuthenticationDialog.open(location,
				previousInfo == null ? null : new Credentials(previousInfo
						.getUserName(), previousInfo.getPassword()),
				canSavePassword);
		if (credentials == null) {
			return null;
		} else {
			// The stored flag, taken from the dialog's save checkbox, becomes the save flag of the
			// returned info.
			return new AuthenticationInfo(credentials.getUsername(),
					credentials.getPassword(), credentials.isStored());
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.equinox.p2.core.UIServices#getTrustInfo(java.security.cert .Certificate[][],
	 * java.lang.String[])
	 */
	public TrustInfo getTrustInfo(Certificate[][] untrustedChains,
			String[] unsignedDetail) {
		if (untrustedChains == null) {
			// With no chains the content is unsigned: the question lists no certificates and the
			// result carries none.
			return new TrustInfo(null, false, confirmTrust(new Certificate[0]));
		}

		// The set merges certificates shared by several chains, so chains [A,B] and [B,C] give
		// {A,B,C}, in no fixed order.
		Set<Certificate> trustChain = new HashSet<Certificate>();
		for (int i = 0; i < untrustedChains.length; i++) {
			trustChain.addAll(Arrays.asList(untrustedChains[i]));
		}

		Certificate[] builtChain = trustChain
				.toArray(new Certificate[trustChain.size()]);
		boolean trusted = confirmTrust(builtChain);
		// Certificates are returned only when the user chose to trust them.
		return new TrustInfo(trusted ? builtChain : null, false, trusted);

	}

	/**
	 * Asks the user whether to trust content that is unsigned or signed with
	 * untrusted certificates.
	 * 
	 * @param certificates
	 *            the untrusted certificates, named in the question
	 * @return true if the user trusts the content and its certificates
	 */
	private boolean confirmTrust(Certificate[] certificates) {
		// Each certificate's X.500 subject is appended in its own paragraph between the warning
		// and the question.
		final StringBuffer message = new StringBuffer(
				"The content being installed is unsigned or signed with untrusted certificates, so its authenticity and validity cannot be established."); //$NON-NLS-1$
		for (int i = 0; i < certificates.length; i++) {
			message.append("\n\n").append( //$NON-NLS-1$
					((X509Certificate) certificates[i]).getSubjectX500Principal());
		}
		message.append("\n\nDo you trust it and want to continue with the installation?"); //$NON-NLS-1$
		// A one-element array lets the anonymous runnable pass its answer out, since captured
		// locals must be final.
		final boolean[] trusted = new boolean[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				// openQuestion returns true only when the user answers Yes.
				trusted[0] = MessageDialog.openQuestion(null,
						"Security Warning", message.toString()); //$NON-NLS-1$
			}
		});
		return trusted[0];
	}

	/**
	 * Carries the prompt inputs to the UI thread and keeps the answer for the caller to read after
	 * syncExec returns.
	 */
	private final class PromptForAuthenticationRunnable implements Runnable {
		private final AuthenticationInfo previousInfo;
		private final String host;
		private AuthenticationInfo authenticationInfo;
		private final boolean canSavePassword;

		PromptForAuthenticationRunnable(AuthenticationInfo previousInfo,
				String host, boolean canSavePassword) {
			super();
			this.previousInfo = previousInfo;
			this.host = host;
			this.canSavePassword = canSavePassword;
		}

		public void run() {
			authenticationInfo = promptForAuthenticationInfo(host,
					previousInfo, canSavePassword);
		}

		public AuthenticationInfo getAuthenticationInfo() {
			return authenticationInfo;
		}
	}

}
