/*
 * Loads a branding image by treating the requested name as a property key whose value is a path,
 * then reading that entry from the branding bundle into a new SWT Image. Any failure along the way
 * yields null.
 */
package com.privavik.pulse2.client.installer.ui.dialog;

import com.privavik.pulse2.client.common.DelegatingPropertyService;

import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

public class InstallerImageSupplier implements IImageSupplier {

  /**
   * Each call creates a new Image on the default display, so the caller must dispose it.
   */
  public Image getImage(String name) {
    if (name == null) {
      return null;
    }

    String path = DelegatingPropertyService.getInstance().getStringProperty(name,
        null);
    if (path == null) {
      /* not found */
      return null;
    }

    // An empty path value is treated like a missing one.
    if (path != null && path.length() > 0) {
      Bundle bundle = Platform
          .getBundle("com.privavik.pulse2.client.installer.branding"); //$NON-NLS-1$
      if (bundle != null) {
        try {
          URL url = bundle.getEntry(path);
          if (url == null) {
            return null;
          }
          try (InputStream in = url.openStream()) {
            return new Image(Display.getDefault(), in);
          }
        } catch (Throwable t) {
          System.err.println(t.toString());
          return null;
        }
      } else {
        System.err.println("WARNING: No branding bundle was found"); //$NON-NLS-1$
      }
    }
    return null;
  }
}
