/*
 * Remembers the signature and identity of the last accepted read so that an identical frame can be
 * skipped. observe() drops the identity as soon as a different signature appears. canSkip() needs
 * both the identity and the signature to match. clear() resets only the identity, which alone is
 * enough to stop skipping.
 */
package br.com.lanvevo;

final class FrameReadCache {
    private String identity;
    private long signature;

    void accept(long acceptedSignature, String acceptedIdentity) {
        signature = acceptedSignature;
        identity = acceptedIdentity;
    }

    void observe(long currentSignature) {
        if (identity != null && currentSignature != signature) clear();
    }

    boolean canSkip(long candidateSignature, String candidateIdentity) {
        return identity != null && identity.equals(candidateIdentity) && candidateSignature == signature;
    }

    void clear() {
        identity = null;
    }
}
