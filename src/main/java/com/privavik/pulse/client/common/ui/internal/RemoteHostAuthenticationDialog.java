package com.privavik.pulse.client.common.ui.internal;

import java.text.MessageFormat;
import java.util.Dictionary;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * UI dialog to get a user name and password when authenticating with a remote
 * host.
 */
public class RemoteHostAuthenticationDialog extends MessageDialog {

	protected Composite contents;

	protected Text userName;

	protected Text password;

	protected Text domain;

	protected Button saveButton;

	protected Credentials credentials;

	private final String host;

	private final boolean showNTLMOptions;

	private Font boldFont;

	private final Credentials previousCredentials;

	private final boolean canSavePassword;

	/**
	 * Opens the dialog. It ensures that the dialog is open on the Display
	 * thread.
	 * 
	 * @param locationBeingAccessed
	 *            The location that requires authentication.
	 * @param previousCredentials
	 *            The (possibly null) previously supplied credentials.
	 * @param canSavePassword
	 *            true if we can show the save password button
	 * @return the entered credentials, null if cancelled
	 */
	public static Credentials open(String locationBeingAccessed,
			Credentials previousCredentials, boolean canSavePassword) {

		Display display = Display.getDefault();

		/* The display has been disposed, abort */
		if (display.isDisposed()) {
			return null;
		}
		DisplayRemoteHostAuthenticationDialogRunnable runnable = new DisplayRemoteHostAuthenticationDialogRunnable(
				locationBeingAccessed, previousCredentials, canSavePassword);

		display.syncExec(runnable);
		return runnable.getCredentials();
	}

	/**
	 * Constructor for the dialog.
	 * 
	 * @param shell
	 *            The shell to open the dialog in.
	 * @param host
	 *            The host for which credentials are requested.
	 * @param showNTLMOptions
	 *            <code>true</code> if the NTLM option should be shown.
	 *            <code>false</code> if it should not.
	 * @param previousCredentials
	 *            The previously supplied credentials - if any.
	 * @param canSavePassword
	 *            true if we can show the save password button
	 */
	public RemoteHostAuthenticationDialog(Shell shell, String host,
			boolean showNTLMOptions, Credentials previousCredentials,
			boolean canSavePassword) {
		super(shell, "Authentication Required", null,
				"Authentication is required to communicate with this system",
				MessageDialog.QUESTION, new String[] {
						IDialogConstants.OK_LABEL,
						IDialogConstants.CANCEL_LABEL }, 0);
		this.host = host;
		this.showNTLMOptions = showNTLMOptions;
		this.previousCredentials = previousCredentials;
		this.canSavePassword = canSavePassword;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.MessageDialog#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite ancestor) {
		Control result = super.createContents(ancestor);
		validateOK();
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.MessageDialog#createMessageArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createMessageArea(Composite ancestor) {

		// Create the composite that will be the parent.
		contents = new Composite(ancestor, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 4;
		layout.marginWidth = 0;
		contents.setLayout(layout);
		contents.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2,
				1));

		Composite topComposite = new Composite(contents, SWT.NONE);
		GridLayout topLayout = new GridLayout(2, false);
		topLayout.marginWidth = 0;
		topLayout.marginHeight = 0;
		topLayout.horizontalSpacing = 12;
		topComposite.setLayout(topLayout);
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
				false, 2, 1));

		// Image label spanning the message and host rows.
		Image image = getImage();
		if (image != null) {
			imageLabel = new Label(topComposite, SWT.NONE);
			image.setBackground(imageLabel.getBackground());
			imageLabel.setImage(image);
			imageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false,
					false, 1, 2));
		}

		// Create the message area
		Label label = new Label(topComposite, SWT.NONE);
		label.setText(message);
		FontData fontData[] = label.getFont().getFontData();
		FontData newFontData[] = new FontData[fontData.length];
		for (int i = 0; i < fontData.length; i++) {
			newFontData[i] = new FontData(fontData[i].getName(), fontData[i]
					.getHeight(), fontData[i].getStyle() | SWT.BOLD);
		}
		boldFont = new Font(ancestor.getDisplay(), newFontData);
		label.setFont(boldFont);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		label = new Label(topComposite, SWT.WRAP);
		label.setText(MessageFormat.format(
				"Credentials are requested for host: {0}", host));
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.widthHint = 325;
		label.setLayoutData(gd);

		label = new Label(contents, SWT.WRAP);
		label.setText("User name:");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.verticalIndent = 14;
		label.setLayoutData(gd);
		userName = new Text(contents, SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.verticalIndent = 14;
		userName.setLayoutData(gd);
		if (previousCredentials != null
				&& previousCredentials.getUsername() != null) {
			userName.setText(previousCredentials.getUsername());
		}

		label = new Label(contents, SWT.WRAP);
		label.setText("Password:");
		password = new Text(contents, SWT.BORDER | SWT.PASSWORD);
		password.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		if (showNTLMOptions) {
			label = new Label(contents, SWT.WRAP);
			label.setText("Domain (Optional):");
			domain = new Text(contents, SWT.BORDER);
			domain.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			if (previousCredentials != null
					&& previousCredentials.getDomain() != null) {
				domain.setText(previousCredentials.getDomain());
			}
		}

		if (canShowSaveCredentials()) {
			saveButton = new Button(contents, SWT.CHECK);
			saveButton.setText("Save credentials (may trigger secure login)");
			GridData data = new GridData(SWT.BEGINNING, SWT.CENTER, true, false,
					2, 1);
			data.verticalIndent = 10;
			saveButton.setLayoutData(data);
		}

		userName.addModifyListener(getValidationListener());
		password.addModifyListener(getValidationListener());

		return contents;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	protected void okPressed() {
		createCredentials();
		super.okPressed();
	}

	/**
	 * Creates the credentials from the entered input.
	 */
	protected void createCredentials() {
		credentials = new Credentials();
		credentials.setUsername(userName.getText().trim());
		credentials.setPassword(password.getText().trim());
		if (domain != null) {
			String domainText = domain.getText().trim();
			if (domainText.length() > 0) {
				credentials.setDomain(domainText);
			}
		}
		credentials.setStored(saveButton == null ? false : saveButton
				.getSelection());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	protected void buttonPressed(int id) {
		if (id == Window.OK) {
			createCredentials();
		}
		super.buttonPressed(id);
	}

	/**
	 * Returns the modify listener that will ensure the fields are valid and
	 * will set the enabled state of the continue button appropriately.
	 * 
	 * @return The modify listener to use
	 */
	private ModifyListener getValidationListener() {
		return new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateOK();
			}
		};
	}

	private boolean canShowSaveCredentials() {
		if (!canSavePassword)
			return false;

		Bundle coreBundle = Platform.getBundle("org.eclipse.core.runtime"); //$NON-NLS-1$
		if (coreBundle == null)
			return false;

		Dictionary<String, String> coreHeaders = coreBundle.getHeaders();
		String coreVersion = coreHeaders.get("Bundle-Version"); //$NON-NLS-1$
		Version version = new Version(coreVersion);
		if (version.compareTo(new Version(3, 4, 0)) < 0)
			return false;

		IExtensionRegistry registry = RegistryFactory.getRegistry();
		IExtensionPoint extensionPoint = registry
				.getExtensionPoint("org.eclipse.equinox.security.secureStorage"); //$NON-NLS-1$
		IConfigurationElement[] extensions = extensionPoint
				.getConfigurationElements();

		if (extensions == null || extensions.length <= 0)
			return false;

		return true;
	}

	/**
	 * Validate the entry and enable the ok button if it is valid.
	 */
	protected void validateOK() {
		boolean enabled = true;
		if (userName.getText().trim().length() == 0)
			enabled = false;
		else if (password.getText().trim().length() == 0)
			enabled = false;
		getButton(OK).setEnabled(enabled);
	}

	protected Credentials getCredentials() {
		return credentials;
	}

	/**
	 * Runnable class to preserve open on display thread.
	 */
	private static final class DisplayRemoteHostAuthenticationDialogRunnable
			implements Runnable {

		private final String location;

		private final Credentials previousCredentials;
		private final boolean canSavePassword;

		private Credentials credentials;

		public DisplayRemoteHostAuthenticationDialogRunnable(String location,
				Credentials previousCredentials, boolean canSavePassword) {
			super();
			this.location = location;
			this.previousCredentials = previousCredentials;
			this.canSavePassword = canSavePassword;
			credentials = null;
		}

		public void run() {
			IWorkbenchWindow window = getActiveWindow();
			Shell shell = (window == null) ? null : window.getShell();
			RemoteHostAuthenticationDialog dialog = new RemoteHostAuthenticationDialog(
					shell, location, true, previousCredentials,
					canSavePassword);
			if (dialog.open() == Window.OK) {
				credentials = dialog.getCredentials();
			}
		}

		/**
		 * Returns the active workbench window.
		 * 
		 * @return the active workbench window, the focused or first window if
		 *         none is active, or null if there is none
		 */
		private IWorkbenchWindow getActiveWindow() {
			IWorkbench workbench = PlatformUI.getWorkbench();
			if (workbench == null) {
				return null;
			}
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

		public Credentials getCredentials() {
			return credentials;
		}
	}
}
