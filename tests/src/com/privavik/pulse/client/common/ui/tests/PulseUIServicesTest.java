/*
 * Drives the p2 UI services from the test thread, as p2 would, while Dialogs answers the dialog
 * each call opens on the UI thread. Every answer is queued before the blocking call, so it is
 * already polling when the shell appears. One test covers the credentials prompt, with OK and with
 * Cancel. The other covers the certificate and unsigned-content warning, with Yes and with No.
 */
package com.privavik.pulse.client.common.ui.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.ui.PulseUIServices;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.core.UIServices.AuthenticationInfo;
import org.eclipse.equinox.p2.core.UIServices.TrustInfo;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

public class PulseUIServicesTest {

	/**
	 * Shared by static import with the dialog test, which opens the same prompt.
	 */
	static final String LOCATION = "https://updates.example.org/pulse/";

	static final String TITLE = "Authentication Required";

	/**
	 * p2 asks from a background thread, as this test runs.
	 */
	@Test
	public void asksForCredentialsOkGivesThemAndCancelGivesNull() {
		// Slots record the number of text fields, the prefilled user name and the label that names
		// the host.
		final String[] seen = new String[3];
		Dialogs.answer(TITLE, shell -> {
			List<Text> fields = Dialogs.find(shell, Text.class);
			seen[0] = String.valueOf(fields.size());
			seen[1] = fields.get(0).getText();
			for (Label label : Dialogs.find(shell, Label.class)) {
				if (label.getText().contains(LOCATION))
					seen[2] = label.getText();
			}
			// Padded on purpose: the assertions below expect the values back without the spaces.
			fields.get(0).setText("  alice  ");
			fields.get(1).setText("s3cret ");
			Dialogs.press(shell, IDialogConstants.OK_LABEL);
		});
		// The earlier info supplies "bob", which the dialog shows in the first field; the save box
		// is left unchecked, so saveResult is false.
		AuthenticationInfo info = new PulseUIServices().getUsernamePassword(LOCATION,
				new AuthenticationInfo("bob", "old", false));
		assertArrayEquals(new String[] { "3", "bob",
				"Credentials are requested for host: " + LOCATION }, seen);
		assertEquals("alice", info.getUserName());
		assertEquals("s3cret", info.getPassword());
		assertFalse(info.saveResult());

		// Cancel makes the call return null instead of credentials.
		Dialogs.answer(TITLE, shell -> Dialogs.press(shell, IDialogConstants.CANCEL_LABEL));
		assertNull(new PulseUIServices().getUsernamePassword(LOCATION));
	}

	static final String WARNING = "Security Warning";

	@Test
	public void trustsEveryDistinctCertificateOfAllChainsOnlyWhenTheUserDoes() throws Exception {
		Certificate[] chain;
		// Real certificates come from the signed jar of org.eclipse.jface, opened with
		// verification on; an entry's code signers are only known once its stream has been read to
		// the end, hence the readAllBytes.
		try (JarFile jar = new JarFile(FileLocator.getBundleFileLocation(
				Platform.getBundle("org.eclipse.jface")).get(), true)) {
			JarEntry entry = jar.getJarEntry("plugin.properties");
			jar.getInputStream(entry).readAllBytes();
			chain = entry.getCodeSigners()[0].getSignerCertPath().getCertificates()
					.toArray(new Certificate[0]);
		}
		// Three certificates are needed to build two chains that overlap in one.
		assertEquals(3, chain.length);

		// A one-element array lets the lambda append the text of each label.
		final String[] message = { "" };
		CountDownLatch asked = Dialogs.answer(WARNING, shell -> {
			for (Label label : Dialogs.find(shell, Label.class))
				message[0] += label.getText();
			Dialogs.press(shell, IDialogConstants.YES_LABEL);
		});
		// two chains that share their middle certificate
		TrustInfo info = new PulseUIServices().getTrustInfo(new Certificate[][] {
				{ chain[0], chain[1] }, { chain[1], chain[2] } }, null);
		// The two chains hold four entries but only three distinct certificates; chain[1], which
		// appears twice, is counted once.
		assertEquals(3, info.getTrustedCertificates().length);
		assertEquals(Set.of(chain), new HashSet<>(List.of(info.getTrustedCertificates())));
		assertFalse(info.persistTrust());
		assertTrue(info.trustUnsignedContent());
		// A count of 0 shows the warning was really shown and answered.
		assertEquals(0, asked.getCount());
		assertTrue(message[0].contains(((X509Certificate) chain[0]).getSubjectX500Principal().toString()));

		Dialogs.answer(WARNING, shell -> Dialogs.press(shell, IDialogConstants.YES_LABEL));
		// With no certificates and only unsigned content, the Yes answer trusts the unsigned
		// content, and the list of trusted certificates is null.
		info = new PulseUIServices().getTrustInfo(null, new String[] { "unsigned.jar" });
		assertNull(info.getTrustedCertificates());
		assertFalse(info.persistTrust());
		assertTrue(info.trustUnsignedContent());

		// the user refuses: nothing is trusted
		Dialogs.answer(WARNING, shell -> Dialogs.press(shell, IDialogConstants.NO_LABEL));
		// Offers both a chain and unsigned content, so a No must refuse both.
		info = new PulseUIServices().getTrustInfo(new Certificate[][] { chain }, new String[] { "unsigned.jar" });
		assertNull(info.getTrustedCertificates());
		assertFalse(info.trustUnsignedContent());
	}
}
