package com.privavik.pulse2.client.installer.ui.dialog;

import org.eclipse.swt.graphics.Image;

/**
 * Interface to lookup graphics images by name
 * 
 * <p>
 * Clients may implement this interface to supply additional images to the
 * installer.
 */
public interface IImageSupplier {

  /**
   * Returns an image with the given name or null if no image is available.
   * 
   * @param name
   *          the name of the image to retrieve
   * @return the image with the given name or null if no image is available
   *         under that name
   */
  Image getImage(String name);
}
