/*
 * Builds random nonces from a random UUID, dropping its four hyphens.
 */
package com.melvotra.wypassengergd.network;

import java.util.UUID;

public class NonceGenerator {

    /**
     * A random string of 32 hex characters, the longest nonce WeChat Pay takes.
     */
    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
