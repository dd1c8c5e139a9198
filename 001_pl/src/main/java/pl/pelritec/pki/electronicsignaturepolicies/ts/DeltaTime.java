package pl.pelritec.pki.electronicsignaturepolicies.ts;

import java.util.Date;

/**
 * Odcinek czasu polityki podpisu (RFC 3125 DeltaTime: sekundy, minuty, godziny, dni),
 * np. okres karencji.
 */
public class DeltaTime {

    private final int deltaSeconds;
    private final int deltaMinutes;
    private final int deltaHours;
    private final int deltaDays;

    public DeltaTime(int deltaSeconds, int deltaMinutes, int deltaHours, int deltaDays) {
        this.deltaSeconds = deltaSeconds;
        this.deltaMinutes = deltaMinutes;
        this.deltaHours = deltaHours;
        this.deltaDays = deltaDays;
    }

    /**
     * Odcinek czasu od {@code from} do {@code to} (z dokładnością do sekundy), rozłożony na
     * dni, godziny, minuty i sekundy; null, gdy {@code to} jest wcześniejsze niż {@code from}.
     */
    public static DeltaTime calculateDeltaTime(Date from, Date to) {
        long total = (to.getTime() - from.getTime()) / 1000;
        if (total < 0) {
            return null;
        }
        int days = (int) (total / 86400);
        long rest = total % 86400;
        return new DeltaTime((int) (rest % 60), (int) (rest / 60 % 60), (int) (rest / 3600), days);
    }

    /** Długość w sekundach. */
    private long toSeconds() {
        return deltaSeconds + 60L * deltaMinutes + 3600L * deltaHours + 86400L * deltaDays;
    }

    /** Porównuje długości odcinków: ujemny, zero lub dodatni jak {@link Comparable#compareTo}. */
    public int compare(DeltaTime other) {
        return Long.compare(toSeconds(), other.toSeconds());
    }

    public int getDeltaSeconds() {
        return deltaSeconds;
    }

    public int getDeltaMinutes() {
        return deltaMinutes;
    }

    public int getDeltaHours() {
        return deltaHours;
    }

    public int getDeltaDays() {
        return deltaDays;
    }
}
