/*
 * Shows one set of connection settings as a bordered white card: an icon, a headline with the
 * connection type or proxy host and port, the proxy kind, a red insecure warning and an
 * authentication line. updateConnectionSettings fills the labels from the given settings and then
 * picks the icon through updateImage and getImageForConnType. The colour and three fonts are
 * created in the constructor and released by the dispose listener. That listener also disposes
 * whatever image the icon label holds at that time. Listeners and GridData set on the composite
 * are passed on to its children or adjusted before use.
 */
package com.privavik.pulse2.common.http.wizard.ui.pages;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.installer.ui.dialog.IImageSupplier;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.internal.ConnectionSettingsSerializer;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Displays details for an instance of connection settings.
 */
public class ConnectionSettingsComposite extends Composite {

	private Color white;
	private Label imageLbl;
	private Label connectionType;
	private Label proxyType;
	private Label insecureLabel;
	private Label desc;

	private AbstractConnectionSettings conSettings;

	private final IImageSupplier imageSupplier;

	/**
	 * Icon categories; each maps to one image key in getImageForConnType.
	 */
	private enum ConnType {DIRECT, PROXY, SOCKS};

	public ConnectionSettingsComposite(Composite parent, IImageSupplier imageSupplier) {
		super(parent, SWT.BORDER);
		this.imageSupplier = imageSupplier;
		// Created here and released with this composite, so it must not be handed to widgets that
		// outlive it.
		white = new Color(parent.getDisplay(), 255, 255, 255);
		setBackground(white);

		setLayoutData(new GridData(GridData.GRAB_HORIZONTAL
				| GridData.FILL_HORIZONTAL));

		// Four columns. The first row holds the icon, the headline, the proxy kind and the
		// warning. On the second row the description spans the two middle columns, while the
		// icon's vertical span fills the first column.
		GridLayout mainLayout = new GridLayout(4, false);
		mainLayout.marginHeight = 5;
		mainLayout.marginWidth = 5;
		mainLayout.horizontalSpacing = 0;
		mainLayout.verticalSpacing = 0;
		setLayout(mainLayout);		

		// Spans both rows with a fixed 32 by 32 hint, so the text columns start at the same offset
		// whether or not an image is set.
		imageLbl = new Label(this, SWT.BOLD);
		imageLbl.setBackground(white);
		GridData imageLayout = new GridData();
		imageLayout.verticalSpan = 2;
		imageLayout.horizontalIndent = 2;
		imageLayout.widthHint = 32;
		imageLayout.heightHint = 32;
		imageLbl.setLayoutData(imageLayout);

		connectionType = new Label(this, SWT.NO_BACKGROUND);
		connectionType.setBackground(white);
		// Built from the label's default font, two points larger and bold, so 9 becomes 11. The
		// dispose listener releases whatever font the label holds, so any font set later must be
		// one this composite owns.
		connectionType.setFont(new Font(getDisplay(), connectionType
				.getFont().getFontData()[0].getName(), connectionType
				.getFont().getFontData()[0].getHeight() + 2, SWT.BOLD));
		GridData connectionTypeLayout = new GridData();
		connectionTypeLayout.horizontalIndent = 6;
		connectionType.setLayoutData(connectionTypeLayout);

		proxyType = new Label(this, SWT.NO_BACKGROUND);
		proxyType.setBackground(white);
		proxyType.setFont(new Font(getDisplay(), 
				proxyType.getFont().getFontData()[0].getName(), 
				proxyType.getFont().getFontData()[0].getHeight(), SWT.ITALIC));
		GridData proxyTypeLayout = new GridData(SWT.FILL, SWT.BOTTOM, false , false);
		proxyTypeLayout.horizontalIndent = 10;
		proxyType.setLayoutData(proxyTypeLayout);

		insecureLabel = new Label(this, SWT.NO_BACKGROUND);
		insecureLabel.setBackground(white);
		// Height is taken from connectionType's already enlarged font minus one, so a 9 point
		// default gives 11 and then 10 italic.
		Font warningFont = new Font(getDisplay(), 
				insecureLabel.getFont().getFontData()[0].getName(), 
				connectionType.getFont().getFontData()[0].getHeight() -1, SWT.ITALIC);
		insecureLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
		insecureLabel.setFont(warningFont);
		insecureLabel.setAlignment(SWT.RIGHT);
		GridData alignRight = new GridData(SWT.FILL, SWT.BOTTOM, true , false);
		insecureLabel.setLayoutData(alignRight);


		desc = new Label(this, SWT.NO_BACKGROUND | SWT.WRAP);
		desc.setBackground(white);
		GridData descLayout = new GridData(GridData.FILL_HORIZONTAL);
		descLayout.horizontalSpan = 2;
		descLayout.horizontalIndent = 6;
		desc.setLayoutData(descLayout);

		// Also reached when the parent is disposed, which does not call dispose() on this child.
		addDisposeListener(new DisposeListener() {
			// The icon label's image comes from the image supplier and is disposed here too, so
			// the composite takes ownership of the last image shown.
			public void widgetDisposed(DisposeEvent e) {
				white.dispose();
				if (imageLbl.getImage() != null)
					imageLbl.getImage().dispose();
				connectionType.getFont().dispose();
				proxyType.getFont().dispose();
				insecureLabel.getFont().dispose();
			}
		});
	}

	/**
	 * Chooses the icon from the proxy the settings select: none means direct, HTTP or HTTPS means
	 * proxy, and SOCKS means SOCKS. Any other type leaves the current image in place. Needs
	 * conSettings to be set, which is why it runs at the end of updateConnectionSettings.
	 */
	private void updateImage() {
		IProxyData pd = conSettings.selectProxy();
		if (pd == null) {
			imageLbl.setImage(getImageForConnType(ConnType.DIRECT));
		} else if (IProxyData.HTTP_PROXY_TYPE.equals(pd.getType()) || 
				IProxyData.HTTPS_PROXY_TYPE.equals(pd.getType())) {
			imageLbl.setImage(getImageForConnType(ConnType.PROXY));
		} else if (IProxyData.SOCKS_PROXY_TYPE.equals(pd.getType())) {
			imageLbl.setImage(getImageForConnType(ConnType.SOCKS));
		}
	}


	/**
	 * Registers the listener on this composite and on each child existing at call time, so events
	 * on the labels reach it too. Children created after the call are not covered.
	 */
	public void addListener(int eventType, Listener listener) {
		super.addListener(eventType, listener);
		for (Control c : getChildren())
			c.addListener(eventType, listener);
	}

	/**
	 * Forces a 450 pixel width hint onto any GridData, including the caller's own object, so the
	 * card keeps a fixed preferred width. Other layout data passes through unchanged.
	 */
	public void setLayoutData(Object layoutData) {
		if (layoutData instanceof GridData)
			((GridData) layoutData).widthHint = 450;
		super.setLayoutData(layoutData);

	}
	/**
	 * Maps each type to a fixed image key and returns whatever the image supplier gives for that
	 * key.
	 */
	private Image getImageForConnType(ConnType type) {
		Image i = null;
		switch (type) {
		case DIRECT:
			i = imageSupplier.getImage("com.privavik.pulse.installer.commwizard.direct.connection.icon");
			break;
		case PROXY:
			i = imageSupplier.getImage("com.privavik.pulse.installer.commwizard.proxy.connection.icon");
			break;
		case SOCKS:
			i = imageSupplier.getImage("com.privavik.pulse.installer.commwizard.socks.connection.icon");
			break;
		}
		return i;
	}

	/**
	 * Update the information shown on this composite.
	 *
	 */
	public void updateConnectionSettings(AbstractConnectionSettings con) {
		// Skips all work when the same settings object is passed again, compared by identity. Text
		// set by setRequiresProxyAuthentication therefore stays until different settings arrive.
		if (con == conSettings)
			return;
		this.conSettings = con;

		// A null or empty proxy list is shown as a direct connection with a blank kind and
		// description.
		if (conSettings.getProxies() == null || conSettings.getProxies().length == 0) {
			connectionType.setText(DelegatingPropertyService.getInstance()
					.getStringProperty("com.privavik.pulse.installer.commwizard.autoconfig.direct.connection.text",
							"Direct Connection"));

			proxyType.setText("");
			desc.setText("");
			
		} else {
			// Each proxy overwrites the same three labels, so with several proxies the last one's
			// values remain. For proxies a:80 then b:1080, b:1080 is what is shown.
			for (IProxyData p : conSettings.getProxies()) {
				connectionType.setText(p.getHost() + ":" + p.getPort());
				if (IProxyData.HTTP_PROXY_TYPE.equals(p.getType()) || 
						IProxyData.HTTPS_PROXY_TYPE.equals(p.getType()))
					proxyType.setText(p.getType() + " Proxy");
				else if (IProxyData.SOCKS_PROXY_TYPE.equals(p.getType())) 
					proxyType.setText(p.getType());
				else
					proxyType.setText(p.getType());
				
				// The authentication text is chosen in this order: not required; required with
				// credentials the serializer finds cached; required with a user id or password on
				// the proxy itself; or plain required.
				if (!conSettings.isProxyRequiringAuth(p))
					desc.setText(DelegatingPropertyService.getInstance().getStringProperty(
							"com.privavik.pulse.installer.commwizard.no.authentication.required.text",
							"No Authentication Required"));
				else {
					if (ConnectionSettingsSerializer.hasCachedCredentials(p))
						desc.setText(DelegatingPropertyService.getInstance().getStringProperty(
								"com.privavik.pulse.installer.commwizard.authentication.required.cached.secure.text",
								"Authentication Required (Cached in secure storage)"));
					else if (p.getUserId() != null || p.getPassword() != null)
						desc.setText(DelegatingPropertyService.getInstance().getStringProperty(
								"com.privavik.pulse.installer.commwizard.authentication.required.cached.text",
								"Authentication Required (Cached in session)"));
					else
						desc.setText(DelegatingPropertyService.getInstance().getStringProperty(
								"com.privavik.pulse.installer.commwizard.authentication.required.text",
								"Authentication Required"));
				}
			}
		}
		// The warning text is shown only for a non-preferred server URI that is not secure.
		if (!conSettings.getServerURI().equals(CommunicationsServices.getPreferredServerURI()) && 
				!CommunicationsServices.isUriSecure(conSettings.getServerURI())) {
			insecureLabel.setText(DelegatingPropertyService.getInstance().getStringProperty(
					"com.privavik.pulse.installer.commwizard.insecure.connection.text",
					"Insecure Connection"));
		} else {
			insecureLabel.setText("");
		}
		// Runs last because it reads the newly stored conSettings.
		updateImage();
	}

	/**
	 * Overrides only the description line; a later update with different settings replaces it.
	 */
	public void setRequiresProxyAuthentication() {
		desc.setText(DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.installer.commwizard.missing.authentication.text",
				"Authentication Required (Not supplied)"
				));
	}


}
