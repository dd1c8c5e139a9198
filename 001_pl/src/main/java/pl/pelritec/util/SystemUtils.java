/*
 * Searches directories for a native library file and returns the full path of the first existing
 * candidate, or null. The directories are the working directory, then java.library.path, plus two
 * system folders on macOS. Each directory is tried with up to three file names in fixed order,
 * each check caught separately so a failure only skips that candidate.
 */
package pl.pelritec.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemUtils
{
    private static final Logger logger = LogManager.getLogger( SystemUtils.class );
    
    public static String findLibraryPathByName( String libName )
    {
        // Joining with the path separator makes one split yield the working directory first; with
        // java.library.path "/opt/lib" on Linux the list is the working directory then /opt/lib.
        String path = new File( "" ).getAbsolutePath() + File.pathSeparator + System.getProperty( "java.library.path" );
        List<String> pathList = new ArrayList<String>();
        pathList.addAll( Arrays.asList( path.split( File.pathSeparator ) ) );
        /*
         * dla OS: MAC dodatkowe katalogi do analizowania
         */
        if( org.apache.commons.lang3.SystemUtils.IS_OS_MAC )
        {
            // Appended after the configured entries, so these folders are searched last.
            pathList.add( "/usr/lib" );
            pathList.add( "/usr/local/lib" );
        }
        
        // The first match wins, so an earlier directory shadows the same library in a later one.
        for ( String pathElement : pathList )
        {
            logger.debug( "Przeszukiwanie katalogu " + new File( pathElement ).getAbsolutePath() );
            // First candidate is the platform's name mapping, e.g. "foo" becomes libfoo.so on
            // Linux or foo.dll on Windows.
            try
            {
                /*
                 * sprawdzanie systemowej nazwy biblioteki
                 */
                String pathName = pathElement + File.separator + System.mapLibraryName( libName );
                File file = new File( pathName );
                if ( file.exists() )
                {
                    logger.info( "Biblioteka " + libName + " została odnaleziona w " + pathElement );
                    // The full file path is returned, not the directory that was logged.
                    return pathName;
                }
                logger.debug( "Biblioteka " + libName + " nie została odnaleziona. Plik " + pathName + " nie istnieje" );
            }
            catch ( Throwable t )
            {
                logger.error( "Błąd podczas sprawdzania istnienia sterownika", t );
            }
            
            // Second candidate, on any non-Windows system, is the bare name plus .so without a lib
            // prefix.
            if( !org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS ) // nie przeszukuj na windowsa pod wzgledem pliku *.so
            {
                try
                {
                    /*
                     * sprawdzanie systemowej nazwy biblioteki - nazwa + .so
                     */
                    String pathName = pathElement + File.separator + libName + ".so";
                    File file = new File( pathName );
                    if ( file.exists() )
                    {
                        logger.info( "Biblioteka " + libName + " zostala odnaleziona w " + pathElement );
                        return pathName;
                    }
                    logger.debug( "Biblioteka " + libName + " nie została odnaleziona. Plik " + pathName + " nie istnieje" );
                }
                catch ( Throwable t )
                {}
            }
            
            // Third candidate, macOS only, is lib plus the name plus .dylib.
            if( org.apache.commons.lang3.SystemUtils.IS_OS_MAC ) // przeszukuj na systemye MAC OS X pod wzgledem pliku lib*.dylib
            {
                try
                {
                    /*
                     * sprawdzanie systemowej nazwy biblioteki na systemie MAC output wyglada nastepujaco lib + nazwa + .dylib
                     */
                    String pathName = pathElement + File.separator + "lib" + libName + ".dylib";
                    File file = new File( pathName );
                    if ( file.exists() )
                    {
                        logger.info( "Biblioteka " + libName + " zostala odnaleziona w " + pathElement );
                        return pathName;
                    }
                    logger.debug( "Biblioteka " + libName + " nie została odnaleziona. Plik " + pathName + " nie istnieje" );
                }
                catch ( Throwable t )
                {
                    logger.error( "Błąd podczas sprawdzania istnienia sterownika", t );
                }
            }
        }
        logger.debug( "Biblioteka " + libName + " nie została odnaleziona w systemie." );
        // Null means no candidate existed in any directory, so callers must check for it.
        return null;
    }
}
