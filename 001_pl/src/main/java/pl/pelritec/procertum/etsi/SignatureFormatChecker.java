package pl.pelritec.procertum.etsi;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * <p>
 * Klasa odpowiedzialna za sprawdzenie i określenie formatu podpisu.
 * </p>
 *
 */
class SignatureFormatChecker
{

    /**
     * Shared by all static checks; debug messages are built only when debug logging is enabled.
     */
    private static Logger logger = LogManager.getLogger(SignatureFormatChecker.class);

    // flagi uzywajace do okreslenia formatu podpisu
    private static final int signingCertificateFlag       = 0x01;
    /**
     * Each element found in a signature sets one bit; a format is a set of bits that must all be
     * present.
     */
    private static final int timeStampTokenFlag           = 0x02;
    private static final int revocationRefsFlag           = 0x04;
    private static final int certificateRefsFlag          = 0x08;
    private static final int certValuesFlag               = 0x10;
    private static final int revocationValuesFlag         = 0x20;
    private static final int certCRLTimestampFlag         = 0x40;
    private static final int escTimeStampFlag             = 0x80;
    private static final int archiveTimestampFlag         = 0x100;
    private static final int messageDigestFlag            = 0x200;
    /**
     * contentType is not part of any format mask; it is checked separately and only for
     * SignerInfo.
     */
    private static final int contentTypeFlag              = 0x400;


    // flagi jakie musza wystapic zeby podpis spelnial warunki formatu
    static final int besFlags  =  ( messageDigestFlag | signingCertificateFlag );

    /**
     * Worked value: 0x200 | 0x01 | 0x02 = 0x203 (515).
     */
    static final int tFlags  = ( messageDigestFlag | signingCertificateFlag | timeStampTokenFlag );

    /**
     * Worked value: 0x203 | 0x08 | 0x04 = 0x20F (527).
     */
    static final int cFlags =  ( messageDigestFlag | signingCertificateFlag | timeStampTokenFlag | certificateRefsFlag | revocationRefsFlag);

    /**
     * Worked value: 0x20F | 0x10 | 0x20 = 0x23F (575).
     */
    static final int xFlags = ( messageDigestFlag | signingCertificateFlag | timeStampTokenFlag | certificateRefsFlag | revocationRefsFlag | certValuesFlag | revocationValuesFlag  );

    /**
     * Worked value: 0x20F | 0x80 = 0x28F (655).
     */
    static final int aFlags = ( messageDigestFlag | signingCertificateFlag | timeStampTokenFlag | certificateRefsFlag | revocationRefsFlag | escTimeStampFlag );

    /**
     * Worked value: 0x20F | 0x40 = 0x24F (591).
     */
    static final int xlFlags = ( messageDigestFlag | signingCertificateFlag | timeStampTokenFlag | certificateRefsFlag | revocationRefsFlag | certCRLTimestampFlag);


    /**
     * Worked value: 0x23F | 0x80 = 0x2BF (703).
     */
    static final int xlTypeTwoFlags = ( messageDigestFlag | signingCertificateFlag | timeStampTokenFlag | certificateRefsFlag | revocationRefsFlag | certValuesFlag | revocationValuesFlag | escTimeStampFlag );

    /**
     * Worked value: 0x23F | 0x40 = 0x27F (639).
     */
    static final int xlTypeOneFlags = ( messageDigestFlag | signingCertificateFlag | timeStampTokenFlag | certificateRefsFlag | revocationRefsFlag | certValuesFlag | revocationValuesFlag | certCRLTimestampFlag);

    /**
     * Worked value: 0x200 | 0x100 | 0x30 | 0x03 = 0x333 (819); unlike the masks above it needs no
     * reference attributes.
     */
    static final int archiveFlags = ( messageDigestFlag | signingCertificateFlag | timeStampTokenFlag | certValuesFlag | revocationValuesFlag | archiveTimestampFlag);


    /**
     * Sprawdza czy dany podpis (SignerInfo lub CounterSignature) spełnia warunki minimalne danego formatu,
     * <strong>bez</strong> sprawdzania czy jest to najwyższy format do jakiego można zaliczyć podpis.
     *
     * @param signature podpis w postaci pliku
     * @param idNumber  identyfikator (liczba) kolejnego podpisu do sprawdzenia
     * @param format sprawdzany format dla sprawdzanego podpisu
     * @return czy sprawdzany podpis spełnia warunki minimalne formatu
     * @throws PKIException zgłaszany w przypadku braku poprawnie określonych parametrów
     *              (w rozumieniu procedury specyfikacji elementów walidacyjnych)
     * @throws IllegalArgumentException zgłaszane gdy któryś z parametrów jest null
     * @throws IOException zgłaszany w przypadku błędu odczytu podpisu
     * @see #isHighestFormat(java.io.InputStream, int, ValidationDataFormat)
     */
    public static boolean checkFormat( InputStream signature, int idNumber , ValidationDataFormat format)
            throws PKIException, IOException
    {
        // Checked before the stream is read, so a null format leaves the stream unconsumed.
        if ( format == null )
        {
            throw new IllegalArgumentException("'format' mustn't be null");
        }

        return checkFormat(findSignature(signature, idNumber), format);
    }

    /**
     * Sprawdza czy SignerInfo lub CounterSignature spełnia warunki minimalne formatu.
     *
     * @param sig SignerInfo lub CounterSignature
     * @param format sprawdzany format
     *
     * @return czy SignerInfo lub CounterSignature spełnia warunki minimalne
     * @throws UniETSIException w przypadku błędu biznesowego
     */
    static boolean checkFormat(Object sig, ValidationDataFormat format) throws UniETSIException
    {
        // A null or any other type falls to the IllegalArgumentException branch, since instanceof
        // is false for null.
        if (sig instanceof SignerInfo)
        {
            return checkFormat( (SignerInfo) sig, format);
        }
        else if (sig instanceof CounterSignature)
        {
            return checkFormat( (CounterSignature) sig, format);
        }
        else
        {
            throw new IllegalArgumentException("'sig' must be either SignerInfo or CounterSignature");
        }
    }

    /**
     * Sprawdza czy SignerInfo spełnia warunki minimalne formatu.
     *
     * @param signerInfo SignerInfo
     * @param format sprawdzany format
     *
     * @return czy SignerInfo spełnia warunki minimalne
     * @throws UniETSIException gdy podpis nie zawiera atrybutu contentType
     */
    static boolean checkFormat(SignerInfo signerInfo, ValidationDataFormat format) throws UniETSIException
    {
        if ( logger.isDebugEnabled() )
        {
            logger.debug("Sprawdzenie czy wskazany podpis CAdES spełnia warunki minimalne formatu " + format);
        }
        // A SignerInfo without a signed contentType attribute is treated as not signed and raises
        // an exception rather than returning false.
        if (hasContentTypeFlag( computeFlags(signerInfo)))
        {
            return checkFlagsFormat( computeFlags(signerInfo), format);
        }
        else
        {
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
        }
    }

    /**
     * Sprawdza czy kontrasygnata spełnia warunki minimalne formatu.
     *
     * @param counterSignature kontrasygnata
     * @param format sprawdzany format
     *
     * @return czy podpis spełnia warunki minimalne
     * @throws UniETSIException w przypadku braku poprawnie określonych parametrów (w rozumieniu procedury specyfikacji elementów walidacyjnych)
     */
    static boolean checkFormat(CounterSignature counterSignature, ValidationDataFormat format) throws UniETSIException
    {
        if ( logger.isDebugEnabled() )
        {
            logger.debug("Sprawdzenie czy wskazana kontrasygnata CAdES spełnia warunki minimalne formatu " + format);
        }
        // No contentType requirement for counter signatures; only the format mask is tested.
        return checkFlagsFormat( computeFlags(counterSignature), format);
    }

    /**
     * Metoda sprawdzająca czy podane flagi zgodne są z wymaganym formatem.
     *
     * @param checkedFlags flagi do sprawdzenia
     * @param format format wymagany
     *
     * @return czy podane flagi zgodne są z wymaganym formatem
     */
    private static boolean checkFlagsFormat(int checkedFlags, ValidationDataFormat format)
    {
        // Subset test: every required bit must be set, extra bits are ignored. Example: flags
        // 0x603 match tFlags 0x203 (0x203 & 0x603 = 0x203) but not cFlags 0x20F (0x20F & 0x603 =
        // 0x203).
        boolean matched = (format.getRequiredFlags() & checkedFlags) == format.getRequiredFlags();

        if ( logger.isDebugEnabled() )
        {
            logger.debug("Podpis " + ( matched ? "spełnia warunki minimalne " : "NIE spełnia warunków minimalnych ") + "(wymagane flagi: " + format.getRequiredFlags() + ", checkedFlags: " + checkedFlags +")");
        }
        return matched;
    }

    /**
     * Sprawdza czy dany format podpisu jest najwyższym wśród aktualnie dostępnych.
     *
     * @param signature plik z podpisami
     * @param idNumber identyfikatorem sprawdzanego podpisu
     * @param format sprawdzany format
     * @return zwraca true jesli podany format podpisu jest najwyższym wśród aktualnie dostępnych.
     * (spełni wymogi danego formatu ale już nie innego). W przeciwnym razie zwraca false.
     *
     * @throws PKIException zgłaszany w przypadku braku poprawnie określonych parametrów
     *              (w rozumieniu procedury specyfikacji elementów walidacyjnych)
     * @throws IllegalArgumentException zgłaszane gdy któryś z parametrów jest null
     * @throws IOException zgłaszany w przypadku błędu odczytu podpisu
     * @see #checkFormat(java.io.InputStream, int, ValidationDataFormat)
     */
    public static boolean isHighestFormat(InputStream signature, int idNumber, ValidationDataFormat format)
            throws PKIException, IOException
    {

        // Same early check as checkFormat, before the stream is parsed.
        if ( format == null )
        {
            throw new IllegalArgumentException("'format' mustn't be null");
        }

        return isHighestFormat(findSignature( signature, idNumber ), format );

    }

    /**
     * Sprawdza czy podany format jest najwyższym, czy nie do jakiego można zaliczyć dany podpis CAdES.
     *
     * @param sigToCheck podpis do sprawdzenia
     * @param format format do sprawdzania
     *
     * @return czy podany format jest najwyższym, czy nie do jakiego można zaliczyć dany podpis CAdES
     *
     * @throws UniETSIException w przypadku braku poprawnie określonych parametrów (w rozumieniu procedury specyfikacji elementów walidacyjnych)
     */
    static boolean isHighestFormat(Object sigToCheck, ValidationDataFormat format) throws UniETSIException
    {
        if (sigToCheck instanceof SignerInfo)
        {
            return isHighestFormat( (SignerInfo)sigToCheck, format);
        }
        else if (sigToCheck instanceof CounterSignature)
        {
            return isHighestFormat( (CounterSignature)sigToCheck, format);
        }
        else
        {
            throw new IllegalArgumentException("'sig' must be either SignerInfo or CounterSignature");
        }

    }

    /**
     * Metoda pozwalająca sprawdzić jaki jest format danego podpisu.
     *
     * @param signInfo podpis do sprawdzania
     * @param format format który może być obecny w podpisie
     *
     * @return czy podpis CAdES spełnia warunki formatu i nie spełnia warunków żadnego formatu wyższego poziomu
     *
     * @throws UniETSIException gdy podpis nie zawiera atrybutu contentType
     */
    static boolean isHighestFormat(SignerInfo signInfo, ValidationDataFormat format) throws UniETSIException
    {
        if ( logger.isDebugEnabled() )
        {
            logger.debug("Sprawdzenie czy format '" + format + "' jest najwyższy, do jakiego można zaliczyć podany podpis CAdES");
        }
        // Flags are computed once here and reused for both the contentType test and the format
        // test.
        int computedFlags = computeFlags(signInfo);

        if ( hasContentTypeFlag(computedFlags) )
        {
            return isHighestFormatFlags( computedFlags, format);
        }
        else
        {
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
        }
    }

    /**
     * Sprawdza czy podany format jest najwyższym, do jakiego można zaliczyć kontrasygnatę.
     *
     * @param counterSignature kontrasygnata CAdES
     * @param format format podpisu
     *
     * @return czy kontrasygnata spełnia warunki formatu i nie spełnia warunków żadnego formatu wyższego poziomu
     */
    static boolean isHighestFormat(CounterSignature counterSignature, ValidationDataFormat format)
    {
        return isHighestFormatFlags( computeFlags(counterSignature), format );
    }

    /**
     * Metoda pozwalająca sprawdzić jaki jest format na podstawie podanych flag.
     *
     * @param computedFlags wyliczone flagi
     * @param format format który może być obecny w podpisie
     *
     * @return czy flagi spełniają warunki formatu i nie spełniają warunków żadnego formatu wyższego poziomu
     */
    private static boolean isHighestFormatFlags(int computedFlags, ValidationDataFormat format)
    {
        // A format the flags do not satisfy can never be the highest.
        if ( !checkFlagsFormat(computedFlags, format) )
        {
            return false;
        }

        int formatLevel = format.getLevel();

        ValidationDataFormat[] allFormats = ValidationDataFormat.values();

        for (ValidationDataFormat someFormat : allFormats)
        {
            // Only formats with a strictly higher level disqualify this one; formats at the same
            // level are not compared, so several same-level formats can all count as highest.
            if (   someFormat.getLevel() <= formatLevel
                || !checkFlagsFormat( computedFlags, someFormat) )
            {
                continue;
            }

            // A higher-level format is also satisfied, so the requested one is not the highest.
            return false;
        }

        return true;
    }

    /**
     * Wylicza flagi elementów zawartych w podpisie (SignerInfo lub CounterSignature).
     *
     * @param signature podpis do sprawdzania
     */
    private static int computeFlags(Object signature)
    {
        // Assertions are normally disabled, so a null reaches the IllegalArgumentException below
        // instead.
        assert signature != null;
        Attribute[] signedAttribues;
        Attribute[] unsignedAttributes;
        if (signature instanceof SignerInfo)
        {
            SignerInfo signerInfo = (SignerInfo) signature;
            signedAttribues = signerInfo.getSignedAttributes();
            unsignedAttributes = signerInfo.getUnsignedAttributes();
        }
        else if (signature instanceof CounterSignature)
        {
            CounterSignature counterSignature = (CounterSignature) signature;
            signedAttribues = counterSignature.getSignedAttributes();
            unsignedAttributes = counterSignature.getUnsignedAttributes();
        }
        else
        {
            throw new IllegalArgumentException( "'sig' must be either SignerInfo or CounterSignature" );
        }
        return collectFlags(signedAttribues, unsignedAttributes);
    }

    /**
     * Metoda na podstawie przekazanych atrybutów podpisanych i niepodpisanych
     * ustala wartość flag i zwraca je jako pojedynczą liczbę
     *
     * @param signedAttribues tablica atrybutów podpisanych (albo null jako tablica pusta)
     * @param unsignedAttributes tablica atrybutów niepodpisanych (albo null jako tablica pusta)
     * @return ustalone flagi
     */
    private static int collectFlags(Attribute[] signedAttribues, Attribute[] unsignedAttributes)
    {
        // Bits are only ever OR-ed in, so a repeated attribute sets its bit once and order of
        // attributes does not matter.
        int flags = 0x0000;

        if ( logger.isDebugEnabled() )
        {
            logger.debug("Określanie jakie elementy zawarte są w podpisie:" );
        }

        // Null means no signed attributes; the result then lacks contentType, messageDigest and
        // signingCertificate.
        if ( signedAttribues == null )
        {
            signedAttribues = new Attribute[0];
        }

        for ( Attribute attrib : signedAttribues)
        {
            // Signed attributes of any other type are ignored. Types that belong to the unsigned
            // group are not counted when found here.
            if ( attrib.getType().equals(ObjectID.signingCertificate) )
            {
                flags |= signingCertificateFlag;

                if ( logger.isDebugEnabled() )
                {
                    logger.debug("signingCertificate (" + signingCertificateFlag + ")" );
                }
            }
            else if ( attrib.getType().equals(ObjectID.contentType) )
            {
                flags |= contentTypeFlag;

                if ( logger.isDebugEnabled() )
                {
                    logger.debug("contentType (" + contentTypeFlag + ")" );
                }
            }
            else if ( attrib.getType().equals(ObjectID.messageDigest) )
            {
                flags |= messageDigestFlag;

                if ( logger.isDebugEnabled() )
                {
                    logger.debug("messageDigest (" + messageDigestFlag + ")" );
                }
            }
        }

        // Null means no unsigned attributes, leaving only bits from the signed group.
        if ( unsignedAttributes == null )
        {
            unsignedAttributes = new Attribute[0];
        }

        for ( Attribute attrib : unsignedAttributes)
        {
            // Unsigned attributes of unlisted types are ignored, and signed-group types are not
            // counted when found here.
            if ( attrib.getType().equals(ObjectID.timeStampToken) )
            {
                flags |= timeStampTokenFlag;

                if ( logger.isDebugEnabled() )
                {
                    logger.debug("timeStampToken (" + timeStampTokenFlag + ")" );
                }
            }
            else if ( attrib.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_certificaterefs) )
            {
                flags |= certificateRefsFlag;

                if ( logger.isDebugEnabled() )
                {
                    logger.debug("id_aa_ets_certificaterefs (" + certificateRefsFlag + ")" );
                }
            }
            else if ( attrib.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_revocationRefs) )
            {
                flags |= revocationRefsFlag;

                if ( logger.isDebugEnabled() )
                {
                    logger.debug("id_aa_ets_revocationRefs (" + revocationRefsFlag + ")" );
                }
            }
            else if ( attrib.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_certValues) )
            {
                flags |= certValuesFlag;

                if ( logger.isDebugEnabled() )
                {
                    logger.debug("id_aa_ets_certValues (" + certValuesFlag + ")" );
                }
            }
            else if ( attrib.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_revocationValues) )
            {
                flags |= revocationValuesFlag;

                if ( logger.isDebugEnabled() )
                {
                    logger.debug("id_aa_ets_revocationValues (" + revocationValuesFlag + ")"  );
                }
            }
            else if ( attrib.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_certCRLTimestamp) )
            {
                flags |= certCRLTimestampFlag;

                if ( logger.isDebugEnabled() )
                {
                    logger.debug("id_aa_ets_certCRLTimestamp (" + certCRLTimestampFlag + ")"  );
                }
            }
            else if ( attrib.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_escTimeStamp) )
            {
                flags |= escTimeStampFlag;

                if ( logger.isDebugEnabled() )
                {
                    logger.debug("id_aa_ets_escTimeStamp (" + escTimeStampFlag + ")"  );
                }
            }
            else if ( attrib.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_archiveTimestamp) )
            {
                flags |= archiveTimestampFlag;

                if ( logger.isDebugEnabled() )
                {
                    logger.debug("id_aa_ets_archiveTimestamp (" + archiveTimestampFlag + ")"  );
                }
            }
        }

        if ( logger.isDebugEnabled() )
        {
            logger.debug("Flagi dla sprawdzanego podpisu: " + flags );
        }

        return flags;
    }

    /**
     * Metoda ustalająca formaty dla danego podpisu.
     *
     * @param signature plik z podpisami
     * @param idNumber  identyfikatorem sprawdzanego podpisu
     *
     * @return zbiór formatów do których można zaliczyć dany podpis
     *
     * @throws IOException w przypadku błędów wejścia/wyjścia
     * @throws PKIException w przypadku braku podpisu lub podpisu bez atrybutu contentType
     */
    public static Set<ValidationDataFormat> getFormats(InputStream signature, int idNumber) throws PKIException, IOException
    {
        // No format argument is needed; the stream is consumed by findSignature.
        return getFormats( findSignature( signature, idNumber ) );
    }

    /**
     * Ustala formaty dla SignerInfo lub CounterSignature.
     *
     * @param sig podpis do sprawdzania
     *
     * @return zbiór formatów do których można zaliczyć dany podpis
     *
     *  @throws PKIException gdy podpis nie zawiera atrybutu contentType
     */
    static Set<ValidationDataFormat> getFormats(Object sig) throws PKIException
    {
        if (sig instanceof SignerInfo)
        {
            return getFormats((SignerInfo) sig);
        }
        else if (sig instanceof CounterSignature)
        {
            return getFormats((CounterSignature) sig);
        }
        else
        {
            throw new IllegalArgumentException("'sig' must be either SignerInfo or CounterSignature");
        }
    }

    /**
     * Ustala formaty dla SignerInfo.
     *
     * @param signerInfo podpis do sprawdzania
     *
     * @return zbiór formatów do których można zaliczyć dany podpis
     *
     *  @throws UniETSIException gdy podpis nie zawiera atrybutu contentType
     */
    static Set<ValidationDataFormat> getFormats(SignerInfo signerInfo) throws PKIException
    {
        int flags = computeFlags( signerInfo );

        // Same contentType rule as in checkFormat and isHighestFormat for SignerInfo.
        if ( hasContentTypeFlag(flags) )
        {
            return getFormatsForFlags( flags );
        }
        else
        {
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
        }

    }

    /**
     * Metoda ustalająca formaty dla danego podpisu na podstawie przekazanych flag.
     *
     * @param flags flagi podpisu
     *
     * @return zbiór formatów do których można zaliczyć dany podpis
     */
    private static Set<ValidationDataFormat> getFormatsForFlags(int flags)
    {
        // The set may be empty when no format matches (for example without messageDigest), or hold
        // several formats sharing the top level.
        Set<ValidationDataFormat> formats = new HashSet<ValidationDataFormat>(2);

        for (ValidationDataFormat someFormat : ValidationDataFormat.values())
        {
            if ( isHighestFormatFlags(flags, someFormat) )
            {
                formats.add(someFormat);
            }
        }

        return formats;
    }

    /**
     * Ustala formaty dla kontrasygnaty (CounterSignature).
     *
     * @param counterSignature kontrasygnata
     *
     * @return zbiór formatów do których można zaliczyć podaną kontrasygnatę
     */
    static Set<ValidationDataFormat> getFormats(CounterSignature counterSignature)
    {
        // Counter signatures skip the contentType check, unlike getFormats for SignerInfo.
        return getFormatsForFlags( computeFlags(counterSignature) );
    }

    /**
     * Sprawdza czy flag zawiera flagę contentType
     *
     * @param flags flagi
     *
     * @return  czy flag zawiera flagę contentType
     */
    private static boolean hasContentTypeFlag(int flags)
    {
        return (contentTypeFlag & flags) != 0;
    }

    /**
     * Wyszukuje podpis o podanym identyfikatorze w podanym strumieniu z podpisami.
     *
     * @param signature plik z podpisami
     * @param idNumber numer identyfikatora szukanego podpisu
     *
     * @return obiekt SignerInfo lub CounterSignature
     *
     * @throws IOException w przypadku błędów wejścia/wyjścia
     * @throws UniETSIException w przypadku nie odnalezienia podpisu
     */
    private static Object findSignature(InputStream signature, int idNumber) throws UniETSIException, IOException
    {
        if ( signature == null )
        {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }

        // Zero is a valid identifier; only negative values are rejected.
        if ( idNumber < 0 )
        {
            throw new IllegalArgumentException("'signatureId' mustn't less than zero");
        }

        // The whole stream is parsed; the index then selects a SignerInfo or a CounterSignature in
        // the order searchForSignById uses.
        SignedDataStream signedDataStream = UniETSIUtils.inputStream2SignedDataStream(signature, null);
        // spróbuj ustalić o jaki podpis w SignedDataStream wg kolejności chodzi
        Object signatureSubject = UniETSIUtils.searchForSignById( signedDataStream, idNumber );

        // A missing signature is reported with its identifier rather than returned as null.
        if ( signatureSubject == null )
        {
            logger.warn("Nie znaleziono wskazanego podpisu o podanym ID (id: " + idNumber);
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_FOUND, idNumber + "");
        }

        return signatureSubject;
    }
}
