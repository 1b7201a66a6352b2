/*
 * Stand-in for the Presage ad SDK, which no registry here serves.
 * It holds only the members the app calls and serves no ad.
 */
package io.presage;

import android.content.Context;

import io.presage.utils.IADHandler;

public class Presage {
    private static final Presage instance = new Presage();

    public static Presage getInstance() {
        return instance;
    }

    public void setContext(Context context) {
    }

    public void start() {
    }

    /** No ad is ever served: the handler is told so at once. */
    public void adToServe(String type, IADHandler handler) {
        handler.onAdNotFound();
    }
}
