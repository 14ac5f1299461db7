/*
 * Shows a modal SWT window where the user picks an installation directory, and checks that choice
 * before accepting it. The constructor builds the shell, then its controls, then packs and centres
 * it; open only makes it visible. A white header holds a bold heading, an optional branded image
 * from the supplier and a wrapped message. Below it is a row with the path field, a Browse button
 * that fills the field from a directory chooser, and OK and Cancel buttons. OK validates the path
 * and, on success, stores the trimmed path and disposes the shell, after which callers read
 * getDirectory and isCanceled.
 */
package com.privavik.pulse2.client.installer.ui.dialog;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.common.IPulseInstallerPropertyConstants;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.LinkedList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Results are read after the shell is gone: the directory is set only by a valid OK, and the
 * cancel flag only by the Cancel button.
 */
public class InstallDirectoryDialog implements IPulseInstallerPropertyConstants {

  private Composite contents;

  protected Shell shell;
  protected Text input;
  protected Button okButton;
  /**
   * Stays null until OK passes validation; closing the window by its title bar leaves it null.
   */
  protected File directory;
  private IImageSupplier supplier;

  /**
   * Set only by the Cancel button, not by closing the window, so a caller that must detect both
   * should also check for a null directory.
   */
  boolean canceledAction = false;

  public InstallDirectoryDialog(Display display, File initialPath,
      IImageSupplier supplier) {
    this.supplier = supplier;
    // The shell must exist before createControls, since every control is parented to it, and
    // sizing comes last so pack measures the finished controls.
    createShell(
        display,
        DelegatingPropertyService.getInstance()
            .getStringProperty("com.privavik.pulse.installer.installdir.title", //$NON-NLS-1$
                "Pulse Installer")); //$NON-NLS-1$
    createControls(initialPath);
    sizeAndCenterShell();
  }

  public void open() {
    shell.open();
  }

  private void createControls(File initialPath) {
    contents = new Composite(shell, SWT.NONE);
    // Zero margins and spacing let the header, separator and data area sit flush against each
    // other.
    GridLayout contentsLayout = new GridLayout(1, true);
    contentsLayout.marginWidth = 0;
    contentsLayout.marginHeight = 0;
    contentsLayout.verticalSpacing = 0;
    contents.setLayout(contentsLayout);

    // One white Color is shared by the header composite and the labels inside it.
    Color white = new Color(contents.getDisplay(), 255, 255, 255);

    Composite headerContents = new Composite(contents, SWT.NONE);
    // Two columns hold the text and the image; the image branch below drops most margins, and the
    // else branch collapses the layout to one column.
    GridLayout headerContentLayout = new GridLayout(2, false);
    headerContentLayout.marginWidth = 10;
    headerContentLayout.marginHeight = 10;
    headerContentLayout.horizontalSpacing = 4;
    headerContentLayout.verticalSpacing = 8;
    headerContents.setBackground(white);
    headerContents.setLayout(headerContentLayout);
    headerContents.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Label heading = new Label(headerContents, SWT.NONE);
    heading.setBackground(white);
    heading
        .setText(DelegatingPropertyService.getInstance().getStringProperty(
            "com.privavik.pulse.installer.installdir.heading", //$NON-NLS-1$
            "Choose Pulse installation directory")); //$NON-NLS-1$

    // The bold font reuses the face and height of the label's first font data entry.
    FontData[] fd = heading.getFont().getFontData();
    final Font headingFont = new Font(contents.getDisplay(), fd[0].getName(),
        fd[0].getHeight(), SWT.BOLD);
    heading.setFont(headingFont);
    // The font is created here, so it is released when the heading is disposed.
    heading.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        headingFont.dispose();
      }
    });
    heading.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_END
        | GridData.GRAB_VERTICAL));

    Image image = InstallerImageService.getImageFromBranding(
        "com.privavik.pulse.installer.installdir.image", supplier); //$NON-NLS-1$

    if (image != null) {
      Label imageLabel = new Label(headerContents, SWT.NONE);
      imageLabel.setImage(image);
      imageLabel.setBackground(white);
      // The supplier makes a new image, so it is released with its label.
      imageLabel.addDisposeListener(new DisposeListener() {
        public void widgetDisposed(DisposeEvent e) {
          image.dispose();
        }
      });

      GridData imageLabelGridData = new GridData();
      // The heading fills the first cell, so spanning two rows puts the image to the right of both
      // the heading and the message.
      imageLabelGridData.verticalSpan = 2;
      imageLabelGridData.verticalAlignment = SWT.CENTER;
      imageLabel.setLayoutData(imageLabelGridData);

      // With an image, the top, bottom and right margins go to zero so the picture meets the
      // header edge, and only a 10-pixel left margin remains for the text.
      headerContentLayout.marginHeight = 0;
      headerContentLayout.marginWidth = 0;
      headerContentLayout.marginLeft = 10;
    } else {
      // Without an image the heading and message stack in a single column.
      headerContentLayout.numColumns = 1;
    }

    Label messageLabel = new Label(headerContents, SWT.WRAP);
    GridData messageGridData = new GridData(
        GridData.VERTICAL_ALIGN_BEGINNING | GridData.GRAB_VERTICAL);
    // Wrap width is 450 pixels across the whole header without an image, and 350 when the image
    // takes the second column.
    messageGridData.widthHint = image == null ? 450 : 350;
    messageLabel.setLayoutData(messageGridData);
    messageLabel
        .setText(DelegatingPropertyService.getInstance().getStringProperty(
            "com.privavik.pulse.installer.installdir.message", //$NON-NLS-1$
            "Choose the target directory to install Pulse software.")); //$NON-NLS-1$
    messageLabel.setBackground(white);

    Label separator = new Label(contents, SWT.HORIZONTAL | SWT.SEPARATOR);
    GridData separatorGridData = new GridData(GridData.FILL_HORIZONTAL);
    separator.setLayoutData(separatorGridData);

    Composite dataContent = new Composite(contents, SWT.NONE);
    GridLayout dataLayout = new GridLayout(3, false);
    dataLayout.marginWidth = 10;
    dataLayout.marginHeight = 10;
    dataLayout.horizontalSpacing = 6;
    dataLayout.verticalSpacing = 8;
    dataContent.setLayout(dataLayout);
    dataContent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Label destLabel = new Label(dataContent, SWT.NONE);
    destLabel.setText(DelegatingPropertyService.getInstance()
        .getStringProperty("com.privavik.pulse.installer.installdir.prompt", //$NON-NLS-1$
            "Install into:")); //$NON-NLS-1$

    // Starts from the absolute form of initialPath, so initialPath must not be null.
    input = new Text(dataContent, SWT.BORDER);
    input.setText(initialPath.getAbsolutePath());
    GridData gridData = new GridData();
    // The small width hint keeps a long initial path from widening the dialog, while
    // grabExcessHorizontalSpace still stretches the field to the available room.
    gridData.widthHint = 100;
    gridData.horizontalAlignment = GridData.FILL;
    gridData.grabExcessHorizontalSpace = true;
    input.setLayoutData(gridData);

    Button browseButton = new Button(dataContent, SWT.NONE);
    browseButton.setText(DelegatingPropertyService.getInstance()
        .getStringProperty("com.privavik.pulse.client.browse.label", "Browse")); //$NON-NLS-1$ //$NON-NLS-2$
    browseButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        DirectoryDialog fd = new DirectoryDialog(shell);
        // The chooser opens at whatever is typed; if the chooser is cancelled it returns null and
        // the field keeps its text.
        fd.setFilterPath(input.getText());
        fd.setText(DelegatingPropertyService.getInstance().getStringProperty(
            "com.privavik.pulse.installer.installdir.browse.title", //$NON-NLS-1$
            "Browse for Folder")); //$NON-NLS-1$
        fd.setMessage(DelegatingPropertyService.getInstance()
            .getStringProperty(
                "com.privavik.pulse.installer.installdir.browse", //$NON-NLS-1$
                "Choose Pulse installation directory:")); //$NON-NLS-1$
        String selectedDirectory = fd.open();
        if (selectedDirectory != null) {
          input.setText(selectedDirectory);
        }
      }
    });

    Composite buttonBar = new Composite(dataContent, SWT.NONE);
    GridLayout buttonLayout = new GridLayout(2, true);
    buttonLayout.marginWidth = 0;
    buttonLayout.marginTop = 20;
    buttonLayout.marginHeight = 0;
    buttonLayout.horizontalSpacing = 6;
    buttonLayout.verticalSpacing = 8;
    buttonBar.setLayout(buttonLayout);
    GridData buttonBarGridData = new GridData();
    // Spanning all three columns puts the button bar on its own row, right-aligned.
    buttonBarGridData.horizontalSpan = 3;
    buttonBarGridData.horizontalAlignment = SWT.END;
    buttonBarGridData.verticalAlignment = SWT.BOTTOM;
    buttonBar.setLayoutData(buttonBarGridData);

    okButton = new Button(buttonBar, SWT.NONE);
    okButton.setText(DelegatingPropertyService.getInstance()
        .getStringProperty("com.privavik.pulse.client.ok.label", //$NON-NLS-1$
            "OK")); //$NON-NLS-1$
    okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    okButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // The identity check works because isValid returns the shared OK_STATUS instance on
        // success and a new error Status on each failure path.
        IStatus status = isValid();
        if (Status.OK_STATUS == status) {
          setInstallationDirectoryAndClose();
        } else {
          // On an error the dialog stays open, so the user can correct the path and press OK
          // again.
          MessageDialog
              .openError(
                  getShell(),
                  DelegatingPropertyService
                      .getInstance()
                      .getStringProperty(
                          "com.privavik.pulse.installer.invalid.path.message.title", //$NON-NLS-1$
                          "Invalid Path Selected"), status.getMessage()); //$NON-NLS-1$
        }
      }

      // Checks run in order and stop at the first failure: a '!' anywhere, an existing path that
      // is not a directory, an existing directory where no temporary file can be created, and
      // finally, for a missing path, whether its directories can be made. Each check trims the
      // text the same way setInstallationDirectoryAndClose does.
      private IStatus isValid() {
        if (input.getText().trim().indexOf('!') >= 0) {
          String message = DelegatingPropertyService.getInstance()
              .getStringProperty(
                  "com.privavik.pulse.installer.invalid.path.contains.exclamation.text", //$NON-NLS-1$
                  "The selected path must not contain ! characters."); //$NON-NLS-1$
          return new Status(IStatus.ERROR,
              "com.privavik.pulse2.client.installer.ui", message); //$NON-NLS-1$
        }
        File path = new File(input.getText().trim());
        if (path.exists()) {
          if (!path.isDirectory()) {
            String message = MessageFormat
                .format(
                    DelegatingPropertyService
                        .getInstance()
                        .getStringProperty(
                            "com.privavik.pulse.installer.invalid.path.message.text", //$NON-NLS-1$
                            "The selected path, {0}, is invalid."), //$NON-NLS-1$
                    new Object[] { input.getText().trim() });
            return new Status(IStatus.ERROR,
                "com.privavik.pulse2.client.installer.ui", message); //$NON-NLS-1$
          }

          try {
            // Writability is probed by creating and deleting a temporary file in the directory,
            // and any exception marks the path invalid.
            File sampleFile = File.createTempFile("test", "file", path); //$NON-NLS-1$ //$NON-NLS-2$
            sampleFile.delete();
          } catch (Exception e) {
            String message = MessageFormat
                .format(
                    DelegatingPropertyService
                        .getInstance()
                        .getStringProperty(
                            "com.privavik.pulse.installer.invalid.path.message.text", //$NON-NLS-1$
                            "The selected path, {0}, is invalid."), //$NON-NLS-1$
                    new Object[] { input.getText().trim() });
            return new Status(IStatus.ERROR,
                "com.privavik.pulse2.client.installer.ui", message); //$NON-NLS-1$
          }
        } else {
          File existingAncestor = path;
          LinkedList<File> creationList = new LinkedList<File>();
          // Collects the missing directories, outermost first. Example: if /a exists and the input
          // is /a/b/c, creationList is [/a/b, /a/b/c] and existingAncestor ends at /a.
          while (existingAncestor != null && !existingAncestor.exists()) {
            creationList.addFirst(existingAncestor);
            existingAncestor = existingAncestor.getParentFile();
          }
          // Null means no existing ancestor was found. For example, the relative input
          // missing/sub, with no missing directory under the working directory, walks to missing
          // and then to null.
          if (existingAncestor == null) {
            String message = MessageFormat
                .format(
                    DelegatingPropertyService
                        .getInstance()
                        .getStringProperty(
                            "com.privavik.pulse.installer.invalid.path.message.text", //$NON-NLS-1$
                            "The selected path, {0}, is invalid."), //$NON-NLS-1$
                    new Object[] { input.getText().trim() });

            return new Status(IStatus.ERROR,
                "com.privavik.pulse2.client.installer.ui", message); //$NON-NLS-1$
          } else if (!creationList.isEmpty()) {
            boolean success = true;
            LinkedList<File> cleanupList = new LinkedList<File>();
            // Creates directories from the outermost level inward and stops at the first failure.
            // Only levels that were actually created are recorded for deletion, innermost first, so
            // that each one is empty when it is deleted.
            for (File file : creationList) {
              if (!file.mkdir()) {
                success = false;
                break;
              }
              cleanupList.addFirst(file);
            }

            // Directories made during the probe are removed again, innermost first, whether or not
            // every level succeeded.
            for (File file : cleanupList) {
              file.delete();
            }

            if (!success) {
              String message = MessageFormat
                  .format(
                      DelegatingPropertyService
                          .getInstance()
                          .getStringProperty(
                              "com.privavik.pulse.installer.invalid.path.message.text", //$NON-NLS-1$
                              "The selected path, {0}, is invalid."), //$NON-NLS-1$
                      new Object[] { input.getText().trim() });
              return new Status(IStatus.ERROR,
                  "com.privavik.pulse2.client.installer.ui", message); //$NON-NLS-1$
            }
          }
        }
        return Status.OK_STATUS;
      }

    });

    // Pressing Enter in the dialog triggers OK and its validation.
    shell.setDefaultButton(okButton);

    Button cancelButton = new Button(buttonBar, SWT.NONE);
    cancelButton.setText(DelegatingPropertyService.getInstance()
        .getStringProperty("com.privavik.pulse.client.cancel.label", //$NON-NLS-1$
            "Cancel")); //$NON-NLS-1$
    cancelButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    cancelButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        canceledAction = true;
        close();
      }
    });

    // OK is enabled only while the trimmed text is non-empty; the call below sets the initial
    // state, because setText ran before this listener existed.
    input.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        updateButtons();
      }
    });

    updateButtons();
  }

  protected void updateButtons() {
    String path = input.getText().trim();
    // A field holding only spaces counts as empty.
    okButton.setEnabled(path.length() != 0);
  }

  protected void close() {
    // Disposing the shell fires the dispose listeners that release the heading font, the header
    // image and the dialog icons.
    shell.dispose();
  }

  protected void setInstallationDirectoryAndClose() {
    // Stores the trimmed text as typed; its canonical form is worked out later in getDirectory.
    directory = new File(input.getText().trim());
    close();
  }

  private void createShell(Display display, String title) {
    shell = new Shell(display, SWT.MIN | SWT.CLOSE | SWT.APPLICATION_MODAL
        | SWT.TITLE | SWT.BORDER);
    shell.setText(title);
    InstallerImageService.setDialogIcons(shell, supplier);
    shell.setLayout(new FillLayout());
    // A title-bar close disposes the shell without setting canceledAction or directory.
    shell.addShellListener(new ShellAdapter() {
      @Override
      public void shellClosed(ShellEvent e) {
        shell.dispose();
      }
    });

  }

  private void sizeAndCenterShell() {
    Rectangle screenSize = Display.getCurrent().getPrimaryMonitor().getBounds();
    // The shell is packed and then centred on the primary monitor; for example, a 1920x1080 screen
    // at 0,0 and a 500x300 shell give x 710 and y 390.
    shell.pack(true);
    Rectangle shellSize = shell.getBounds();
    shellSize.x = screenSize.x + (screenSize.width - shellSize.width) / 2;
    shellSize.y = screenSize.y + (screenSize.height - shellSize.height) / 2;
    shell.setBounds(shellSize);
  }

  public Shell getShell() {
    return shell;
  }

  public void dispose() {
    // The guard is needed because OK or Cancel may already have disposed the shell.
    if (!shell.isDisposed()) {
      shell.dispose();
    }
  }

  public boolean isCanceled() {
    return canceledAction;
  }

  /**
   * Returns null if OK never succeeded. Otherwise the stored file is replaced by its canonical
   * form, and if that throws IOException the previous value is kept.
   */
  public File getDirectory() {
    if (directory != null) {
      try {
        directory = directory.getCanonicalFile();
      } catch (IOException e) {
      }
    }
    return directory;
  }
}
