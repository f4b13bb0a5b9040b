/*
 * Stand-in for the RongCloud IM kit's image picker input extension
 * (io.rong.imkit.widget.provider.ImageInputProvider), which no registry here serves; see InputProvider.
 */
package io.rong.imkit.widget.provider;

import io.rong.imkit.RongContext;

public class ImageInputProvider extends InputProvider.ExtendProvider {
    public ImageInputProvider(RongContext context) {
        super(context);
    }
}
