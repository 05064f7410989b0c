/*
 * Holds an image and a list of Thumbnailator filters together in public fields.
 */
package com.bravibex.picoture;

import java.awt.image.BufferedImage;
import java.util.List;

import net.coobird.thumbnailator.filters.ImageFilter;

class InputPicture {
    public BufferedImage image;
    public List<ImageFilter> filters;
    public InputPicture(BufferedImage image, List<ImageFilter> filters) {
        this.image = image;
        // Keeps the caller's list itself rather than a copy, so later changes to it show here.
        this.filters = filters;
    }
}
