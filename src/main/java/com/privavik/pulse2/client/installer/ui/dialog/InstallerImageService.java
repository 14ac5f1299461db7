package com.privavik.pulse2.client.installer.ui.dialog;

import com.privavik.pulse2.client.installer.ui.InstallerActivator;
import com.privavik.pulse2.common.IPulseClientPropertyConstants;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class InstallerImageService implements IPulseClientPropertyConstants {

  /**
   * All four sizes are returned only when both large icons exist; otherwise only 32 and 16 are
   * returned. A size that the supplier has no image for is left out.
   */
  public static Image[] getDialogIcons(IImageSupplier supplier) {
    Image icon128 = getImageFromBranding("com.privavik.pulse.client.image.pulse.branding.128", //$NON-NLS-1$
        supplier);
    Image icon64 = getImageFromBranding("com.privavik.pulse.client.image.pulse.branding.64", //$NON-NLS-1$
        supplier);
    Image icon32 = getImageFromBranding("com.privavik.pulse.client.image.pulse.branding.32", //$NON-NLS-1$
        supplier);
    Image icon16 = getImageFromBranding("com.privavik.pulse.client.image.pulse.branding.16", //$NON-NLS-1$
        supplier);
    if (icon128 != null && icon64 != null) {
      return withoutNulls(icon128, icon64, icon32, icon16);
    } else {
      /*
       * Fall back to the smaller icons only
       */
      return withoutNulls(icon32, icon16);
    }
  }

  /**
   * A shell takes no null among its images.
   */
  private static Image[] withoutNulls(Image... images) {
    List<Image> found = new ArrayList<Image>();
    for (Image image : images) {
      if (image != null) {
        found.add(image);
      }
    }
    return found.toArray(new Image[found.size()]);
  }

  /**
   * Gives the shell the dialog icons. The supplier makes new images, so they are released with
   * the shell.
   */
  public static void setDialogIcons(final Shell shell, IImageSupplier supplier) {
    shell.setImages(getDialogIcons(supplier));
    shell.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        for (Image icon : shell.getImages()) {
          icon.dispose();
        }
      }
    });
  }

  public static Image getImageFromBundle(String imageId) {
    return InstallerActivator.getDefault().image(imageId);
  }

  public static Image getImageFromBranding(String imageId,
      IImageSupplier supplier) {
    // The key is passed straight to the supplier, so supplier must be non-null.
    return supplier.getImage(imageId);
  }

}
