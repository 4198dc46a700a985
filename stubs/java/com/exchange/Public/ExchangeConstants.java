/*
 * Stand-in for the app-recommendation ad SDK (com.exchange.*), an ad service that is not rebuilt
 * here: only the members the app calls. It has no recommendations to give, so every request
 * answers 0 (no data).
 */
package com.exchange.Public;

public class ExchangeConstants {
    public static final int CONTAINER_LIST_COUNT = 10;
}
