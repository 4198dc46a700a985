/*
 * Stand-in for the app-recommendation ad SDK (com.exchange.*), an ad service that is not rebuilt
 * here: only the members the app calls. It has no recommendations to give, so every request
 * answers 0 (no data).
 */
package com.exchange.Controller;

public interface ExchangeDataRequestListener {
    void dataReceived(int state);
}
