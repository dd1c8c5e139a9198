package pl.pelritec.commons.collections;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/** Operacje na listach. */
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * Nowa lista bez powtórzeń i bez wartości pustych (null lub same białe znaki),
     * w kolejności pierwszych wystąpień; null dla null.
     */
    public static List<String> removeDuplicatesAndEmpties(List<String> list) {
        if (list == null) {
            return null;
        }
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String s : list) {
            if (StringUtils.isNotBlank(s)) {
                result.add(s);
            }
        }
        return new ArrayList<>(result);
    }
}
