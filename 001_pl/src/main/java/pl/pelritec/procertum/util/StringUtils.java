package pl.pelritec.procertum.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class StringUtils {
	/**
	 * Metoda umożliwiająca dodanie spacji co <code>interval</code> znaków.
	 * 
	 * @param words łańcuch znaków
	 * @param interval odstep pomiędzy wstawianymi spacjami
	 * @return poprawny łańcuch znaków
	 */
	public static String addSpaces(String words, int interval) {
		StringBuffer resultStr = new StringBuffer(words);

		// A non-positive interval returns the text unchanged. A null words throws
		// NullPointerException.
		if(interval > 0) {
		
			int len = resultStr.length();
			// Enter spaces every interval characters
			if(len > 0 && (len % interval) == 0) {
				--len; // nie dodawaj spacji na końcu łańcucha
			}
			for(int i = 1; i <= len/interval; i++) {
	                 // The (i - 1) term skips the spaces already inserted before this position.
	                 resultStr.insert(i*interval + (i - 1), " ");
			}
		}
        return resultStr.toString();
	}
	
	
	
	/**
	 * Metoda umożliwiająca podmianę w treści elementów postaci %num 
	 * 
	 * Wartości poszczególnych elementów pobierane są z tablicy params
	 * @param content część łańcucha do podmiany
	 * @param params tablica łańcuchów do podmiany
	 * @return łańcuch po podmianie
	 */
	public static String replaceParams(String content, String[] params) {
		
		if(params != null) {
			// Replacement runs in index order on the growing result, so "%1" also matches the
			// start of "%10". Text inserted by one param can be replaced by a later one.
			for(int i = 0; i < params.length; i++) {
				if(params[i] != null) {
					content = content.replace("%" + i, params[i]);
				} else {
					content = content.replace("%" + i, "null");
				}
			}
		}
		
		return content;
	}
	
	/**
	 * Metoda umożliwiająca usunięcie niepotrzebnych spacji z tablicy <code>String</code>ow.
	 * 
	 * @param array tablica wartości do trim'u
	 * @return wynik nowej tablicy wartości do trim'u
	 */
	public static String[] deepTrim(String[] array) {
		
		List<String> result = new ArrayList<String>();
		
		// A null element throws NullPointerException. The result is always a new array.
		for (String string : array) {
			result.add(string.trim());
		}
		
		return result.toArray(new String[0]);
	}
	
	
    public static String join(Iterator iterator, String separator) {
        // handle null, zero and one elements before building a buffer
        if (iterator == null) {
            return null;
        }
        if (!iterator.hasNext()) {
            return "";
        }
        Object first = iterator.next();
        if (!iterator.hasNext()) {
            // A single null element gives "".
            return ObjectUtils.toString(first);
        }

        // two or more elements
        StringBuffer buf = new StringBuffer(256); // Java default is 16, probably too small
        if (first != null) {
            buf.append(first);
        }

        while (iterator.hasNext()) {
            if (separator != null) {
                buf.append(separator);
            }
            Object obj = iterator.next();
            // A null element adds nothing but its separators stay, e.g. [a, null, b] with ","
            // gives "a,,b".
            if (obj != null) {
                buf.append(obj);
            }
        }
        return buf.toString();
    }

    public static String join(Collection collection, String separator) {
        if (collection == null) {
            return null;
        }
        return join(collection.iterator(), separator);
    }
}
