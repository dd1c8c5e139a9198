// Stands in for iaik.tsp.MessageImprint of the IAIK TSP library (written from the project's callers).
package iaik.tsp;

import iaik.asn1.structures.AlgorithmID;

/**
 * The hash a time-stamp token covers, with its algorithm.
 */
public class MessageImprint {

    private final AlgorithmID hashAlgorithm;
    private final byte[] hashedMessage;

    MessageImprint(AlgorithmID hashAlgorithm, byte[] hashedMessage) {
        this.hashAlgorithm = hashAlgorithm;
        this.hashedMessage = hashedMessage.clone();
    }

    public AlgorithmID getHashAlgorithm() {
        return hashAlgorithm;
    }

    public byte[] getHashedMessage() {
        return hashedMessage.clone();
    }
}
