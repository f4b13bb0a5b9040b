/*
 * Stand-in for the RongCloud IM kit's chat input extensions
 * (io.rong.imkit.widget.provider.InputProvider), which no registry here serves: the chat screen
 * they extend is left out (see RongIM), so they only name what a chat offers.
 */
package io.rong.imkit.widget.provider;

import io.rong.imkit.RongContext;

public abstract class InputProvider {

    public abstract static class ExtendProvider extends InputProvider {
        protected ExtendProvider(RongContext context) {
        }
    }
}
