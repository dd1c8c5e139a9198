package pl.pelritec.procertum.util;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;

/** Formatowanie czasu na potrzeby komunikatów. */
public final class DateTimeUtil {

    private DateTimeUtil() {
    }

    /** Np. "1 d 2 h 0 min 5 s"; null dla null. */
    public static String formatDeltaTime(DeltaTime delta) {
        if (delta == null) {
            return null;
        }
        return delta.getDeltaDays() + " d " + delta.getDeltaHours() + " h "
                + delta.getDeltaMinutes() + " min " + delta.getDeltaSeconds() + " s";
    }
}
