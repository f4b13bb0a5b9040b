/*
 * Stand-in for the RongCloud IM kit's camera input extension
 * (io.rong.imkit.widget.provider.CameraInputProvider), which no registry here serves; see InputProvider.
 */
package io.rong.imkit.widget.provider;

import io.rong.imkit.RongContext;

public class CameraInputProvider extends InputProvider.ExtendProvider {
    public CameraInputProvider(RongContext context) {
        super(context);
    }
}
