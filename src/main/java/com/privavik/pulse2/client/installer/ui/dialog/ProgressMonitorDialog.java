/*
 * Implements an Eclipse progress monitor as a small modal SWT window with an optional branded
 * image, a status label and a progress bar. Work may be reported from another thread: each monitor
 * call updates the shared fields and then queues a repaint on the default display with asyncExec,
 * which reads those fields when it runs. Progress is scaled to the bar's range of 0 to 1000.
 * Closing the window sets the cancel flag that the worker can poll through isCanceled.
 */
package com.privavik.pulse2.client.installer.ui.dialog;

import com.privavik.pulse2.client.common.DelegatingPropertyService;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class ProgressMonitorDialog implements IProgressMonitor {
  Shell shell;
  Label status;
  ProgressBar progress;
  String subTaskName = ""; //$NON-NLS-1$
  /**
   * Both work totals are doubles so that fractional amounts from internalWorked add up without
   * rounding.
   */
  double totalWork;
  double usedWork;
  Composite contents;
  /**
   * Volatile so that a write from the UI thread on close is seen by any thread polling isCanceled.
   */
  volatile boolean canceled = false;
  boolean running = true;
  private String imageName;
  private IImageSupplier supplier;

  public ProgressMonitorDialog(Display display, String title, String imageName,
      IImageSupplier supplier) {
    this.supplier = supplier;
    createShell(display, title);
    // imageName must be set before createControls, which loads the image by that name; createShell
    // does not use it.
    this.imageName = imageName;
    createControls();
    sizeAndCenterShell();
  }

  public void open() {
    shell.open();
  }

  private void createControls() {
    contents = new Composite(shell, SWT.NONE);
    GridLayout contentsLayout = new GridLayout();
    contentsLayout.marginWidth = 10;
    contentsLayout.marginHeight = 10;
    contentsLayout.verticalSpacing = 8;
    contents.setLayout(contentsLayout);

    int preferredWidth = 350;
    final Image image = InstallerImageService.getImageFromBranding(imageName, supplier);
    if (image != null) {
      // The supplier makes new images, so the dialog releases its image with its shell.
      shell.addDisposeListener(new DisposeListener() {
        public void widgetDisposed(DisposeEvent e) {
          image.dispose();
        }
      });
      Label imageLabel = new Label(contents, SWT.NONE);
      imageLabel.setImage(image);
      // With an image, the status label and the bar take its width instead of 350 pixels, so they
      // line up with the picture.
      preferredWidth = image.getBounds().width;
    }

    status = new Label(contents, SWT.NONE);
    status.setText(DelegatingPropertyService.getInstance().getStringProperty(
        "com.privavik.pulse.installer.initializing.label", "Initializing...")); //$NON-NLS-1$ //$NON-NLS-2$
    GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
    gridData.widthHint = preferredWidth;
    status.setLayoutData(gridData);

    progress = new ProgressBar(contents, SWT.SMOOTH | SWT.HORIZONTAL);
    gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
    gridData.widthHint = preferredWidth;
    progress.setLayoutData(gridData);
    progress.setVisible(true);
    // The maximum of 1000 matches the scale used in update.
    progress.setMaximum(1000);
    progress.setMinimum(0);
  }

  private void createShell(Display display, String title) {
    shell = new Shell(display, SWT.MIN | SWT.CLOSE | SWT.APPLICATION_MODAL
        | SWT.TITLE | SWT.BORDER);
    shell.setText(title);
    InstallerImageService.setDialogIcons(shell, supplier);
    shell.setLayout(new FillLayout());
    shell.addShellListener(new ShellAdapter() {
      @Override
      public void shellClosed(ShellEvent e) {
        setCanceled(true);
      }
    });
  }

  private void sizeAndCenterShell() {
    Rectangle screenSize = Display.getCurrent().getPrimaryMonitor().getBounds();
    shell.pack(true);
    Rectangle shellSize = shell.getBounds();
    shellSize.x = screenSize.x + (screenSize.width - shellSize.width) / 2;
    shellSize.y = screenSize.y + (screenSize.height - shellSize.height) / 2;
    shell.setBounds(shellSize);
  }

  public void beginTask(String name, int totalWork) {
    this.totalWork = totalWork;
    this.subTaskName = name;
    this.running = true;
    update();
  }

  public void done() {
    this.running = false;
    // Setting usedWork to totalWork makes update compute the full 1000.
    this.usedWork = this.totalWork;
    update();
  }

  public void internalWorked(double work) {
    // Clamped to totalWork: with totalWork 100 and usedWork 95, worked(10) leaves usedWork at 100,
    // not 105.
    this.usedWork = Math.min(usedWork + work, totalWork);
    update();
  }

  public boolean isCanceled() {
    return this.canceled;
  }

  public void setCanceled(boolean b) {
    this.canceled = b;
  }

  public void setTaskName(String name) {
    this.subTaskName = name == null ? "" : name; //$NON-NLS-1$
    update();
  }

  public void subTask(String name) {
    this.subTaskName = name == null ? "" : name; //$NON-NLS-1$
    update();
  }

  void update() {
    Display display = Display.getDefault();
    if (display == null || display.isDisposed()) {
      return;
    }

    // The fields are read when the runnable runs, not when it is queued, so several quick calls
    // may show only the latest values.
    display.asyncExec(new Runnable() {
      public void run() {
        if (shell == null || shell.isDisposed()) {
          return;
        }
        if (status.isDisposed()) {
          return;
        }
        status.setText(subTaskName);
        if (progress.isDisposed()) {
          return;
        }
        // Example: usedWork 25 of totalWork 200 gives 125. Before beginTask, totalWork is 0, so
        // 0/0 is NaN and the cast yields 0.
        int value = (int) ((usedWork / totalWork) * 1000);
        // The bar only moves forward; a smaller value, such as after a new beginTask, leaves it
        // where it was.
        if (progress.getSelection() < value) {
          progress.setSelection(value);
        }
      }
    });
  }

  public void worked(int work) {
    internalWorked(work);
  }

  public boolean isRunning() {
    return running;
  }

  public Shell getShell() {
    return shell;
  }

  public void dispose() {
    if (!shell.isDisposed()) {
      shell.dispose();
    }
  }

  public void update(String message) {
    // Unlike the other setters, this writes the label directly, so it has to be called on the
    // display thread.
    status.setText(message);
  }

}
