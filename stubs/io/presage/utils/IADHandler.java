/*
 * Stand-in for the Presage ad SDK's callback, which no registry here serves.
 */
package io.presage.utils;

public interface IADHandler {
    void onAdNotFound();

    void onAdFound();

    void onAdClosed();
}
