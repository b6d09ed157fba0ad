/*
 * Builds a composite icon: the base is drawn at its own size, and the overlay is aligned to its
 * bottom-right corner. equals and hashCode compare both descriptors, and a null overlay equals
 * only another null overlay.
 */
package com.solrotor.eclipse.ui.misc;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Point;

/**
 * An icon with a small overlay drawn in its bottom right corner.
 */
public class SolroTor_ImageOverlay extends CompositeImageDescriptor {
	private ImageDescriptor base;
	private ImageDescriptor overlay;

	public SolroTor_ImageOverlay(ImageDescriptor base, ImageDescriptor overlay) {
		// A null base falls back to the missing-image descriptor, so equals and hashCode never
		// meet a null base.
		this.base = base == null ? ImageDescriptor.getMissingImageDescriptor() : base;
		this.overlay = overlay;
	}

	protected void drawCompositeImage(int width, int height) {
		drawImage(createCachedImageDataProvider(base), 0, 0);
		if (overlay != null) {
			CachedImageDataProvider top = createCachedImageDataProvider(overlay);
			// A 16x16 base with a 7x8 overlay puts the overlay at x=9, y=8.
			drawImage(top, width - top.getWidth(), height - top.getHeight());
		}
	}

	protected Point getSize() {
		CachedImageDataProvider provider = createCachedImageDataProvider(base);
		return new Point(provider.getWidth(), provider.getHeight());
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof SolroTor_ImageOverlay)) {
			return false;
		}
		SolroTor_ImageOverlay other = (SolroTor_ImageOverlay) obj;
		return base.equals(other.base) && (overlay == null ? other.overlay == null : overlay.equals(other.overlay));
	}

	public int hashCode() {
		return base.hashCode() * 31 + (overlay == null ? 0 : overlay.hashCode());
	}
}
