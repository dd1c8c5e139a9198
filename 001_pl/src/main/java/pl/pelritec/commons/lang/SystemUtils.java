/*
 * Opens a file or a URL with what the operating system offers, and logs the JVM's system
 * properties. On Windows a file is read whole, decoded if its bytes pass the Base64 check, and
 * written under the same name into the temp directory with an extension guessed from its content;
 * that copy is then opened through java.awt.Desktop, or the file is handed to rundll32 when
 * Desktop is unsupported. On Linux the first viewer or browser command that which can resolve is
 * started as a separate process. On Mac a FileManager class is loaded by reflection and its
 * openURL is called. Any other system gets a RuntimeException.
 */
package pl.pelritec.commons.lang;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.xml.XMLUtils;

public class SystemUtils {
	/** Logger */
	private static final Logger logger = LogManager.getLogger(SystemUtils.class);
	
	/** Bundle zawierajacy komunikaty i zasoby */
	private static final ResourceBundle messageBundle = ResourceBundle.getBundle("pl/pelritec/commons/lang/Bundle");
	
	/** Zmienna wskazujaca, czy projekt dziala jako aplet */
	public static boolean IS_APPLET = (System.getProperty("browser") != null);
	
	/** Zmienna wskazujaca, czy JVM jest zbudowane przez IBM */
	public static boolean IS_JAVA_VENDOR_IBM = org.apache.commons.lang3.SystemUtils.JAVA_VENDOR.equals("IBM Corporation");
	
	/**
	 * Opens the file without waiting for any started process to end.
	 */
	public static void showFile(File fileName) throws IOException {
        showFile(fileName, false);
    }
    
    /**
     * Dispatches on the OS detected by commons-lang3. wait only matters where a Process is
     * started: on Linux, or on Windows when Desktop is unsupported. An interrupt while waiting is
     * logged, not rethrown. On Mac every failure is logged and swallowed, so the caller gets no
     * exception.
     */
    @SuppressWarnings("unused")
	public static void showFile(File fileName, boolean wait) throws IOException {
        if (org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS) {
        	openWithDesktop(fileName, wait);
        } else if (org.apache.commons.lang3.SystemUtils.IS_OS_LINUX) {
            // Tried in this order; the first one whose which lookup exits with code 0 is used.
            String[] viewers = new String[] {"xdg-open", "gnome-open", "kde-open", "konqueror" };
            String viewer = null;
            
            // The loop stops as soon as viewer is set; an exception from exec or waitFor only
            // skips that candidate.
            for (int i = 0; (i < viewers.length) && (viewer == null); i++) {
                try {
                    if (Runtime.getRuntime().exec(new String[] {"which", viewers[i] }).waitFor() == 0)
                        viewer = viewers[i];
                } catch (Exception e) {
                }
            }
            if (viewer == null) {
                throw new IOException(messageBundle.getString("SystemUtils.couldNotFindViewer"));
            }
            logger.debug("Wykonywanie polecenia: " + viewer + " " + fileName.toString());
            // The array form of exec passes the path as a single argument, so spaces in it need no
            // quoting.
            Process process = Runtime.getRuntime().exec(new String[] {viewer, fileName.toString() });
            if (wait) {
            	try {
            		process.waitFor();
	            } catch (InterruptedException e) {
	            	logger.warn("", e);
	            }
            }
        } else if (org.apache.commons.lang3.SystemUtils.IS_OS_MAC) {
            try {
                // Loaded by reflection, so this code compiles and runs where the class is absent;
                // a missing class or method lands in the catch and is only logged.
                Class<?> fileMgr = Class.forName("com.apple.eio.FileManager");
                
                Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[] { String.class });
                
                // The file is passed as its file: URL string rather than as a path.
                openURL.invoke(null, new Object[] { fileName.toURL().toString() });
            } catch (Exception e) {
            	logger.error("Blad podczas otwierania pliku " + fileName, e);
            }
        } else
            throw new RuntimeException("Unsupported operation system: " + org.apache.commons.lang3.SystemUtils.OS_NAME);
    }
	
	private static void openWithDesktop(File fileName, boolean wait) throws IOException {
		// Null when the platform has no Desktop support; the same check below then takes the
		// rundll32 branch instead.
		Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
		
		// sprawdzenie, czy nie mamy do czynienia z Base64
		byte[] data = FileUtils.readFileToByteArray(fileName);
		
		String absolutePath = null;
		
		boolean isBase64 = false;
		// An ArrayIndexOutOfBoundsException from the check leaves isBase64 false, so the raw bytes
		// are copied instead of decoded.
		try {
			isBase64 = Base64.isArrayByteBase64(data);
		} catch (ArrayIndexOutOfBoundsException aiooBe) {
			// nie zmieniamy wartosci isBase64
		}
		
		// Either branch writes a copy into the temp directory and returns its absolute path; the
		// original file is not modified.
		if (isBase64) {
			absolutePath = saveDecodedToTempDir(data, fileName.getName());
		} else {
			absolutePath = saveToTempDir(data, fileName.getName());
		}
		
		// Opens the temp copy, whose name may carry an added .pdf or .xml extension so the desktop
		// can pick a matching application.
		if (Desktop.isDesktopSupported()) {
			desktop.open(new File(absolutePath));
    	} else {
    		openWithRundll32(fileName, wait);
    	}
	}
	
	private static void openWithRundll32(File fileName, boolean wait) throws IOException {
		// ShellExec_RunDLL hands the path to the shell, which opens it with the program associated
		// with its type.
		String[] command = new String[] { "rundll32", "SHELL32.DLL,ShellExec_RunDLL", fileName.getAbsolutePath() };
		Process process = Runtime.getRuntime().exec(command);
		if (wait) {
        	try {
        		process.waitFor();
	        } catch (InterruptedException e) {
	        	logger.warn("", e);
	        }
        }
	}
	
	private static String saveDecodedToTempDir(byte[] data, String fileName) throws IOException {
		return writeDateToTempDir(fileName, Base64.decodeBase64(data)).getAbsolutePath();
	}
	
	private static String saveToTempDir(byte[] data, String fileName) throws IOException {
		return writeDateToTempDir(fileName, data).getAbsolutePath();
	}
	
	/**
	 * Content decides the extension: bytes starting with %PDF- get .pdf, otherwise bytes that
	 * XMLUtils accepts as XML get .xml, otherwise none is added. For example, name scan with PDF
	 * bytes gives scan.pdf in java.io.tmpdir. writeByteArrayToFile replaces any existing file with
	 * that name.
	 */
	public static File writeDateToTempDir(String fileName, byte[] data) throws IOException {
		StringBuilder fullFileName = new StringBuilder(fileName);
		
		if (new String(data).startsWith("%PDF-")) {
			// wygladaloby, ze mamy doczynienia z PDF'em
			fullFileName.append(".pdf");
		} else if (XMLUtils.isXML(new ByteArrayInputStream(data))) {
			fullFileName.append(".xml");
		}
		// Names are not made unique, so two calls with the same name and detected type write to
		// the same path.
		File tempFile = new File(System.getProperty("java.io.tmpdir"), fullFileName.toString());
		FileUtils.writeByteArrayToFile(tempFile, data);
		return tempFile;
	}
	
	/**
	 * Uses the same OS dispatch as showFile but never waits for the started process; on Mac,
	 * errors are only logged.
	 */
	public static void launchBrowser(URL url) throws IOException {
        if (org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS) {
            // Built as one command string, which exec splits into words on whitespace.
            String cmd = "rundll32 url.dll,FileProtocolHandler \"" + url.toString() + "\"";
            
            Runtime.getRuntime().exec(cmd);
        } else if (org.apache.commons.lang3.SystemUtils.IS_OS_LINUX) {
            String[] browsers = new String[] {"firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
            
            String browser = null;
            
            // Only InterruptedException is caught here, so an IOException from running which
            // propagates to the caller, unlike in showFile.
            for (int i = 0; (i < browsers.length) && (browser == null); i++) {
                try {
                    if (Runtime.getRuntime().exec(new String[] {"which", browsers[i]}).waitFor() == 0)
                        browser = browsers[i];
                } catch (InterruptedException ignore) { }
            }
            if (browser == null)
                throw new IOException(messageBundle.getString("SystemUtils.couldNotFindWebBrowser"));
            
            Runtime.getRuntime().exec(new String[] {browser, url.toString() });
        } else if (org.apache.commons.lang3.SystemUtils.IS_OS_MAC) {
            try {
                Class<?> fileMgr = Class.forName("com.apple.eio.FileManager");
                
                Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[] { String.class });
                
                openURL.invoke(null, new Object[] { url.toString() });
            } catch (Exception e) {
            	logger.error("Blad podczas otwierania strony " + url, e);
            }
        } else
            throw new RuntimeException("Unsupported operation system: " + org.apache.commons.lang3.SystemUtils.OS_NAME);
    }

    /**
     * Logs every system property at info level as key=value. A TreeSet sorts these lines as
     * strings, so the output is in alphabetical order of key.
     */
    public static void printSystemProperties() {
        logger.info("System properties:");
        Properties sysProps = System.getProperties();
        Enumeration<?> i = sysProps.propertyNames();

        Set<String> sortedProperties = new TreeSet<String>();

        while (i.hasMoreElements()) {
            String key = (String) i.nextElement();
            String value = (String) sysProps.get(key);
            sortedProperties.add(key + "=" + value);
        }

        for (String sortedProperty : sortedProperties) {
            logger.info(sortedProperty);
        }

    }
}
