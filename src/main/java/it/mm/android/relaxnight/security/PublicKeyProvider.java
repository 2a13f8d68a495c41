/*
 * Returns a fixed string constant for purchase signature checks; nothing is read from storage or
 * the network.
 */
package it.mm.android.relaxnight.security;

/**
 * Gives the store's public key for purchase signatures. The maker's key is not part of this
 * source: the placeholder verifies no signature.
 */
public class PublicKeyProvider {

    public String getPublicKey() {
        return "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX";
    }
}
