// Stands in for iaik.tsp.Accuracy of the IAIK TSP library (written from the project's callers).
package iaik.tsp;

import org.bouncycastle.tsp.GenTimeAccuracy;

/**
 * The accuracy of a time-stamp's time; absent parts are 0.
 */
public class Accuracy {

    private final GenTimeAccuracy accuracy;

    Accuracy(GenTimeAccuracy accuracy) {
        this.accuracy = accuracy;
    }

    public int getSeconds() {
        return accuracy.getSeconds();
    }

    public int getMillis() {
        return accuracy.getMillis();
    }

    public int getMicros() {
        return accuracy.getMicros();
    }
}
