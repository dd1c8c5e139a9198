/*
 * Builds a read-only summary of one XAdES signature from an IAIK XAdESSignature object. The
 * constructor does all the work once. It collects DER-encoded signature and archive time stamps,
 * the digest algorithm name, countersignatures (recursively, as nested instances), the signing
 * time, OCSP responses, the signer certificate and the references to signed data. The getters then
 * return the stored values without further processing. The signer certificate comes from the
 * KeyInfo X509Data, either embedded there or looked up in the certificate store by issuer and
 * serial number. getExternalUri only scans the references already collected, so it depends on the
 * constructor having run.
 */
package pl.pelritec.procertum.xades;

import iaik.utils.Util;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.RFC2253NameParserUtil;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.internet.MIMEUtils;

class XAdESSignatureInfo implements SignatureInfo
{
	/** Obiekt logger */
	private static final Logger logger = LogManager.getLogger( XAdESSignatureInfo.class );
	
    /**
     * Steps run in a fixed order over one signature. A TimeStampTokenException or
     * URISyntaxException is wrapped in a PKIException with EXTERNAL_EXCEPTION, which aborts
     * construction entirely. The list fields are non-null here because field initializers run
     * before the constructor body, even though they are declared below.
     */
    public XAdESSignatureInfo( XAdESSignature xAdESSignature )
        throws PKIException, IOException
    {
    	signatureId = xAdESSignature.getId();
    	List<?> signatureTimeStamps = SignatureUtil.getUnsignedPropertyValues(xAdESSignature, ObjectID.timeStampToken);
        for (Iterator<?> sti = signatureTimeStamps.iterator(); sti.hasNext();) {
            SignatureTimeStamp sts = (SignatureTimeStamp) sti.next();
            TimeStampToken tst = sts.getTimeStampToken();

            // Only TSPTimeStampTokenImpl tokens are kept; other token implementations are skipped
            // silently, so this list can be shorter than the number of SignatureTimeStamp
            // properties.
            if (tst instanceof TSPTimeStampTokenImpl) {
                try {
                    byte[] derEncoded = ((TSPTimeStampTokenImpl) tst).getDEREncoded();
                    this.signatureTimeStamps.add(derEncoded);
                } catch (TimeStampTokenException e) {
                    throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
                }
            }
        }
        
        
        List<?> references = xAdESSignature.getSignedInfo().getReferences();
        for(Iterator<?> referencesIterator = references.iterator(); referencesIterator.hasNext();) {
        	Reference reference = (Reference) referencesIterator.next();
        	
        	// Every reference not of type SignedProperties overwrites the field, so the last data
        	// reference's digest algorithm wins. A null type also passes this test.
        	if(!"http://uri.etsi.org/01903#SignedProperties".equals(reference.getType())) {
	        	String algorithmUri = reference.getDigestMethod().getAlgorithm();
	        	// Takes the fragment after the last '#', e.g. "...xmlenc#sha256" gives "sha256";
	        	// with no '#', lastIndexOf returns -1, start becomes 0 and the whole URI is kept.
	        	int startSubString = algorithmUri.lastIndexOf("#") + 1;
	        	signatureAlgorithm = StringUtils.substring(algorithmUri, startSubString);
        	}
        }
        
        
        List<?> archiveTimeStamps = SignatureUtil.getUnsignedPropertyValues(xAdESSignature, ObjectID.id_aa_ets_archiveTimestamp);
        for (Iterator<?> sti = archiveTimeStamps.iterator(); sti.hasNext();) {
            ArchiveTimeStamp ats = (ArchiveTimeStamp) sti.next();
            TimeStampToken tst = ats.getTimeStampToken();

            // Same filter as for signature time stamps: archive tokens of other implementations
            // are dropped.
            if (tst instanceof TSPTimeStampTokenImpl) {
                try {
                    byte[] derEncoded = ((TSPTimeStampTokenImpl) tst).getDEREncoded();
                    this.archiveTimeStamps.add(derEncoded);
                } catch (TimeStampTokenException e) {
                    throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
                }
            }
        }

        // Odczytaj istniejące kontrasygnatury
        List<?> signatureCounterSignatures = SignatureUtil.getUnsignedPropertyValues(xAdESSignature, ObjectID.countersignature);
        for (Iterator<?> cti = signatureCounterSignatures.iterator(); cti.hasNext();) {
            CounterSignature counterSignature = (CounterSignature) cti.next();
            // Recursion: each countersignature's inner signature is summarised by a new instance,
            // which collects its own countersignatures in turn.
            counterSignatures.add(new XAdESSignatureInfo((XAdESSignature) counterSignature
                .getSignature()));
        }

        SigningTime signingTimeTag = (SigningTime) SignatureUtil.getSignedPropertyValue( xAdESSignature, ObjectID.signingTime );

        // Stays null when the signed properties carry no SigningTime.
        if (null != signingTimeTag)
            signingTime = signingTimeTag.getDate();

        List<?> revocationValueList = SignatureUtil.getUnsignedPropertyValues( xAdESSignature, ObjectID.id_aa_ets_revocationValues );
        
        // Only the first RevocationValues property is read; OCSP responses in any further ones are
        // ignored.
        if( ( null != revocationValueList ) && ( revocationValueList.size() > 0 ) ) {
        	RevocationValues revocationValues = (RevocationValues) revocationValueList.get( 0 );
    	    
	        List<?> encapsulatedOCSPValues = revocationValues.getOCSPValues();
	        if (null != encapsulatedOCSPValues) {
	            for(Iterator<?> ovi = encapsulatedOCSPValues.iterator(); ovi.hasNext();) {
	                EncapsulatedOCSPValue ocspValue = (EncapsulatedOCSPValue) ovi.next();
	                this.ocspValues.add(ocspValue.getOCSPResponse());
	            }
	        }
        }

        //
        // Certyfikat podpisującego
        // 

    	KeyInfo keyInfo = xAdESSignature.getKeyInfo();
    	List<?> myContents = keyInfo.getContent();

    	// Scans KeyInfo entries until one X509Data yields a certificate. An X509Data that yields
    	// none leaves certificate null, and the loop moves on to the next entry.
    	for(Iterator<?> contentsIterator = myContents.iterator(); contentsIterator.hasNext();) {
	    	Object myContent = contentsIterator.next();
	    	if ( myContent instanceof X509Data) {
    	
	    		List<X509Certificate> nesessaryX509Certificates = new ArrayList<X509Certificate>();
	    		X509Data X509DataObject = (X509Data) myContent;
	    		
	    		UniCertificateStoreManager uniCertificateStoreManager = UniCertificateStoreManagerFactory.getInstance();
	    		List<?> myX509DataObjects = X509DataObject.getContent();
				for(Iterator<?> x509DataIterator = myX509DataObjects.iterator(); x509DataIterator.hasNext();) {
			    	Object myX509DataObjectOrIdentifier = (Object) x509DataIterator.next();
			    	if(myX509DataObjectOrIdentifier instanceof X509Certificate) {
			    		nesessaryX509Certificates.add((X509Certificate)myX509DataObjectOrIdentifier);
			    	} else if(myX509DataObjectOrIdentifier instanceof X509IssuerSerial) {
			    		X509IssuerSerial x509IssuerSerial = (X509IssuerSerial)myX509DataObjectOrIdentifier;
						// The issuer name is parsed with the keyword-to-OID map. A certificate
						// that the store cannot find is simply not added as a candidate.
						X509Certificate x509Certificate = uniCertificateStoreManager.getCertificate(new X500Principal(x509IssuerSerial.getIssuerName(), RFC2253NameParserUtil.getKeywordMapOid()), x509IssuerSerial.getSerialNumber());
						if (null != x509Certificate) {
							nesessaryX509Certificates.add(x509Certificate);
						}
					}
				}
				// A single candidate is taken as the signer certificate as is; with several, they
				// are arranged into a chain and element 0 of the result is used.
				if(nesessaryX509Certificates.size() == 1) {
					certificate = nesessaryX509Certificates.get(0);
				} else if (nesessaryX509Certificates.size() > 1) {
					try {
						X509Certificate[] arrangeCertificateChain = Util.arrangeCertificateChain(CertificateUtils.convert((X509Certificate[])nesessaryX509Certificates.toArray(new X509Certificate[0])), false);
						certificate =  arrangeCertificateChain[0];
					} catch (CertificateException e) {
						logger.error("B\u0142\u0105d podczas budowania \u015bcie\u017cki certyfikacji na podstawie certyfikat\u00f3w znajduj\u0105cych si\u0119 w podpisie", e);
					}
					
					// Reached as null only when chain arrangement threw, because an earlier
					// X509Data with a result would already have ended the loop; the first
					// certificate in document order is then used.
					if (certificate == null) {
						// Zakładamy, że najważniejszy jest ten certyfikat, który pojawił się pierwszy
						certificate = nesessaryX509Certificates.get(0);
					}
				}
		    }
	        if( null != certificate ) {
				break;
			}
    	}
    	
    	// emptyIfNull lets the format lookup below iterate even when the signature has no
    	// DataObjectFormat properties.
    	List<?> objects = org.apache.commons.collections4.ListUtils.emptyIfNull(SignatureUtil.getSignedDataObjectPropertyList(xAdESSignature, "dataObjectFormat"));
        List<?> referenceList = xAdESSignature.getSignedInfo().getReferences();
        
        try {
	        if (null != referenceList) {
	            for (Iterator<?> rli = referenceList.iterator(); rli.hasNext();) {
	                Reference reference = (Reference) rli.next();
	                String uri = reference.getURI();
	                // Only references with an empty or null type, the Object type or the
	                // enveloped-signature type count as signed data. The null test short-circuits
	                // before equals is called.
	                if ((null == reference.getType() || reference.getType().equals(""))
	                    || (reference.getType().equals("http://www.w3.org/2000/09/xmldsig#Object"))
	                    || (reference.getType().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature"))) {
	                    if (null != uri) {
	                        DataObjectFormat objectFormat = null;
	                        for (Iterator<?> oi = objects.iterator(); oi.hasNext();) {
	                            DataObjectFormat referent = (DataObjectFormat) oi.next();
	                            String idanuri = referent.getObjectReference().getURI();
	                            // A format matches when its ObjectReference equals "#" plus the
	                            // reference Id, e.g. Id "r1" matches "#r1"; the first match wins.
	                            if ((null != idanuri) && idanuri.equals("#" + reference.getId())) {
	                                objectFormat = referent;
	                                break;
	                            }
	
	                        }
	                        String filename = null;
	                        SignedDataReference xAdESSignedDataReference;
	                        if (null != objectFormat) {
	                        	// The file name is taken from the format's description, read as a
	                        	// Content-Disposition value.
	                        	xAdESSignedDataReference = new SignedDataReference(new URI(uri), reference.getDigestValue(), reference.getId(),
	                        			MIMEUtils.getContentDispositionFilename(objectFormat.getDescription()));
	                        } else {
	                        	xAdESSignedDataReference = new SignedDataReference(new URI(uri), reference.getDigestValue(), reference.getId());
	                        }
	                        
							xAdESSignedDataReference.setTransforms(reference.getTransforms());
								
							signedDataReferences.add(xAdESSignedDataReference);
	                    }
	                }
	            }
	        }
        } catch (URISyntaxException e) {
            // One malformed reference URI fails the whole constructor, not just that reference.
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    @Override
    public String getId() {
        return signatureId;
    }

    /**
     * Package-visible and null unless a SigningTime property was found.
     */
    Date signingTime = null;

    @Override
    public X509Certificate getCertificate() {
        return certificate;
    }

    @Override
    public List<SignatureInfo> getCounterSignatures() {
        // Returns the internal list itself, so changes made by a caller alter this object; the
        // other list getters behave the same way.
        return counterSignatures;
    }

    @Override
    public Date getSigningTime() {
        return signingTime;
    }

    @Override
    public List<SignedDataReference> getSignedDataReferences() {
        return signedDataReferences;
    }

    @Override
    public List<byte[]> getOCSPValues() {
        return ocspValues;
    }

    @Override
    public List<byte[]> getSignatureTimeStamps() {
        return signatureTimeStamps;
    }
    
    @Override
    public List<byte[]> getArchiveTimeStamps() {
        return archiveTimeStamps;
    }
    
    @Override
    public byte[] getFirstTimeStamp() {
        // Only signature time stamps are considered; archive time stamps never count, and null is
        // returned when none were kept.
        if (signatureTimeStamps.size() > 0) {
            return signatureTimeStamps.get(0);
        } else
            return null;
    }

    /**
     * Returns the first reference that points outside the document. For example, "#obj1" is
     * skipped and "doc.pdf" is returned; an empty URI is also skipped. Returns null when every
     * reference is internal.
     */
    public URI getExternalUri() {
        for(Iterator<?> referenceIterator = signedDataReferences.iterator(); referenceIterator.hasNext();) {
            SignedDataReference reference = (SignedDataReference) referenceIterator.next();
            String uriStr = reference.getURI().toString();
            //Sprawdzam, czy jest to URI zewnętrzne (znajdujące się poza strukturą dokumentu *.xades)
            if ((null != uriStr) && !uriStr.equals("") && !uriStr.startsWith("#")) {
                return reference.getURI();
            }
        }
        return null;
    }

	@Override
	public String toString()
	{
		// Without an Id, falls back to Object.toString. Otherwise it gives the certificate subject
		// and serial number followed by the Id in parentheses.
		if( getId() == null )
			return super.toString();
		return
			"" + CertificateInfoUtil.getSubjectAndSerialNumberString( getCertificate() ) +
			" (" + getId() + ")";
	}

	@Override
	public String getContentFileName()
	{
		return null;
	}

	/**
	 * Set from the signature's Id at construction and package-visible.
	 */
	String signatureId;
    private X509Certificate certificate = null;
    private List<SignatureInfo> counterSignatures = new ArrayList<SignatureInfo>();
    private List<SignedDataReference> signedDataReferences = new ArrayList<SignedDataReference>();
    private List<byte[]> ocspValues = new ArrayList<byte[]>();
    private List<byte[]> signatureTimeStamps = new ArrayList<byte[]>();
    private List<byte[]> archiveTimeStamps = new ArrayList<byte[]>();
	/**
	 * Filled by the constructor from the digest methods, but it can be replaced later through the
	 * setter.
	 */
	private String signatureAlgorithm;

    /**
     * Zwraca pustą listę adnotacji.
     * 
     */
    @Override
    public List<Integer> getAnnotations()
    {
      // The returned list is immutable, so callers cannot add annotations to it.
      return Collections.emptyList();
    }

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	@Override
	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	
}
