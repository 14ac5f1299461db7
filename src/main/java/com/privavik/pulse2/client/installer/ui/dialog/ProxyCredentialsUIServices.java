/*
 * Answers p2's requests for proxy credentials with a modal dialog that runs on the display thread
 * through syncExec, so the calling thread waits for the user's answer. The one-argument form
 * passes no earlier answer. The dialog fills its fields from an earlier answer when one is given,
 * and it builds an AuthenticationInfo only when OK is pressed, so Cancel or closing the window
 * leaves the result null. Certificate trust is answered without a dialog.
 */
package com.privavik.pulse2.client.installer.ui.dialog;

import com.privavik.pulse2.client.common.DelegatingPropertyService;

import java.security.cert.Certificate;
import java.text.MessageFormat;

import org.eclipse.equinox.p2.core.UIServices;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The installer's answers to p2's questions: a dialog asks for the user name and password of a
 * proxy, on the UI thread. Cancel answers null.
 */
public class ProxyCredentialsUIServices extends UIServices {

  /**
   * With no earlier answer, the dialog opens with empty fields and the remember box unchecked.
   */
  public AuthenticationInfo getUsernamePassword(String location) {
    return getUsernamePassword(location, null);
  }

  public AuthenticationInfo getUsernamePassword(final String location,
      final AuthenticationInfo previousInfo) {
    // A one-element array lets the runnable hand its answer back to the waiting caller; the
    // element stays null unless OK is pressed.
    final AuthenticationInfo[] result = new AuthenticationInfo[1];
    // syncExec runs the dialog on the UI thread and blocks until it closes, so this method can be
    // called from a non-UI thread and still return the user's answer.
    Display.getDefault().syncExec(new Runnable() {
      public void run() {
        // The active shell is null when no window of the display has focus, and the dialog then
        // opens without a parent.
        CredentialsDialog dialog = new CredentialsDialog(Display.getDefault()
            .getActiveShell(), location, previousInfo);
        if (dialog.open() == Window.OK) {
          result[0] = dialog.getAuthenticationInfo();
        }
      }
    });
    return result[0];
  }

  /**
   * The installer installs from the update sites its own server names, so unsigned content is
   * trusted and no certificate is added.
   */
  public TrustInfo getTrustInfo(Certificate[][] untrustedChain,
      String[] unsignedDetail) {
    return new TrustInfo(new Certificate[0], false, true);
  }

  /**
   * A two-column grid holds the message, the user and password rows and a remember box; okPressed
   * copies the fields into info, which stays null on cancel.
   */
  static class CredentialsDialog extends Dialog {
    private final String location;
    private final AuthenticationInfo previousInfo;
    private Text user;
    private Text password;
    private Button save;
    private AuthenticationInfo info;

    CredentialsDialog(Shell parent, String location,
        AuthenticationInfo previousInfo) {
      super(parent);
      this.location = location;
      this.previousInfo = previousInfo;
    }

    protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText(DelegatingPropertyService.getInstance().getStringProperty(
          "com.privavik.pulse.installer.proxy.credentials.title", //$NON-NLS-1$
          "Proxy Authentication")); //$NON-NLS-1$
    }

    protected Control createDialogArea(Composite parent) {
      Composite area = (Composite) super.createDialogArea(parent);
      area.setLayout(new GridLayout(2, false));
      Label message = new Label(area, SWT.WRAP);
      // The {0} in the message, whether default or configured, is replaced by the location p2
      // asked about.
      message.setText(MessageFormat.format(DelegatingPropertyService
          .getInstance().getStringProperty(
              "com.privavik.pulse.installer.proxy.credentials.message", //$NON-NLS-1$
              "The proxy {0} requires a user name and password."), //$NON-NLS-1$
          new Object[] { location }));
      // Spanning both columns keeps the wrapped message on its own row above the label and field
      // pairs.
      message.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
      new Label(area, SWT.NONE).setText(DelegatingPropertyService.getInstance()
          .getStringProperty("com.privavik.pulse.installer.commwizard.username.label", //$NON-NLS-1$
              "Username:")); //$NON-NLS-1$
      user = new Text(area, SWT.BORDER);
      GridData field = new GridData(SWT.FILL, SWT.CENTER, true, false);
      // Only the user field has a width hint; the password field fills the same column, so both
      // fields get the same width.
      field.widthHint = 200;
      user.setLayoutData(field);
      new Label(area, SWT.NONE).setText(DelegatingPropertyService.getInstance()
          .getStringProperty("com.privavik.pulse.client.login.wizard.password.prompt", //$NON-NLS-1$
              "Password:")); //$NON-NLS-1$
      password = new Text(area, SWT.BORDER | SWT.PASSWORD);
      password.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      save = new Button(area, SWT.CHECK);
      save.setText(DelegatingPropertyService.getInstance().getStringProperty(
          "com.privavik.pulse.installer.commwizard.remember.credentials.text", //$NON-NLS-1$
          "Remember Credentials")); //$NON-NLS-1$
      save.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
      // When an earlier answer is given, it prefills the fields, and a null name or password
      // becomes empty text because SWT's setText does not take null.
      if (previousInfo != null) {
        user.setText(previousInfo.getUserName() == null ? "" : previousInfo.getUserName()); //$NON-NLS-1$
        password.setText(previousInfo.getPassword() == null ? "" : previousInfo.getPassword()); //$NON-NLS-1$
        save.setSelection(previousInfo.saveResult());
      }
      return area;
    }

    protected void okPressed() {
      // The fields are read before super.okPressed closes the dialog, because the widgets are
      // disposed after that.
      info = new AuthenticationInfo(user.getText(), password.getText(),
          save.getSelection());
      super.okPressed();
    }

    /**
     * Null unless OK was pressed.
     */
    AuthenticationInfo getAuthenticationInfo() {
      return info;
    }
  }
}
