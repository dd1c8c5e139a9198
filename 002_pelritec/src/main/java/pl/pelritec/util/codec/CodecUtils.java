/*
 * Finds a regular file under a parent directory, first by its name as given and then by that name
 * URL-decoded as UTF-8, so "a%20b.txt" or "a+b.txt" can match "a b.txt".
 */
package pl.pelritec.util.codec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ResourceBundle;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;

public class CodecUtils {
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
	public static File decodeFileName(File parent, String fileName) throws FileNotFoundException, IOException {
		File file = new File(parent, fileName);
		if ( file.isFile() ) {
			return file;
		} else {
			URLCodec codec = new URLCodec();
			try {
				String decodedFilename = codec.decode(fileName, "UTF-8");
				file = new File(parent, decodedFilename);
				if ( file.isFile() ) {
					return file;
				} else {
					// Both errors carry a localized prefix and the undecoded name. A malformed
					// escape such as "%zz" surfaces as the IOException below.
					throw new FileNotFoundException(String.format("%s: %s", bundle.getString("CodecUtils.decodeFileName.fileNotFoundException"), fileName));
				}
			} catch (DecoderException ex) {
				throw new IOException(String.format("%s: %s", bundle.getString("CodecUtils.decodeFileName.decoderException"), fileName), ex);
			} 
		}
	}
}
