package pl.pelritec.swing.system;

/**
 * Wersja biblioteki systemowej w postaci "główna.podrzędna.wydanie.kompilacja", np. "1.5.12.0".
 * Porównywana numerycznie część po części, brakujące części liczą się jako 0.
 */
public class DLLVersion implements Comparable<DLLVersion> {

    private final int[] parts;

    /**
     * @param version wersja, np. "1.5.12.0"
     * @throws NumberFormatException gdy któraś część nie jest liczbą
     */
    public DLLVersion(String version) {
        String[] tokens = version.trim().split("\\.");
        parts = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            parts[i] = Integer.parseInt(tokens[i].trim());
        }
    }

    @Override
    public int compareTo(DLLVersion other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int cmp = Integer.compare(part(i), other.part(i));
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    private int part(int i) {
        return i < parts.length ? parts[i] : 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            sb.append(i == 0 ? "" : ".").append(parts[i]);
        }
        return sb.toString();
    }
}
