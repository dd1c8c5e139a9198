package pl.pelritec.util;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Komparatory dla kolumn tabel. */
public final class Comparators {

    private static final Pattern NUMBER_WITH_UNIT = Pattern.compile("\\s*(-?\\d+(?:[.,]\\d+)?)\\s*([KMGT]?B)?.*",
            Pattern.CASE_INSENSITIVE);

    private static final Comparator<Object> NUMBER_COMPARATOR = (a, b) -> {
        Double x = toNumber(a);
        Double y = toNumber(b);
        if (x != null && y != null) {
            return Double.compare(x, y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    };

    private Comparators() {
    }

    /**
     * Porównuje wartości liczbowo: liczby oraz teksty zaczynające się od liczby, także
     * z jednostką rozmiaru ("9 KB" &lt; "10 KB" &lt; "1,5 MB"). Wartości nieliczbowe
     * trafiają na koniec i są porównywane jako tekst.
     */
    public static Comparator<Object> getNumberComparator() {
        return NUMBER_COMPARATOR;
    }

    private static Double toNumber(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (o == null) {
            return null;
        }
        Matcher m = NUMBER_WITH_UNIT.matcher(o.toString());
        if (!m.matches()) {
            return null;
        }
        double value = Double.parseDouble(m.group(1).replace(',', '.'));
        String unit = m.group(2) == null ? "B" : m.group(2).toUpperCase();
        return value * Math.pow(1024, "BKMGT".indexOf(unit.charAt(0)));
    }
}
