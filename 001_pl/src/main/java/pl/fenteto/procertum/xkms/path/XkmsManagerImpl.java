/*
 * Builds a certification path for a certificate and calls an XKMS validation service only when the
 * shared certificate store manager cannot already build one. Each call resets the manager and
 * loads caller-supplied key stores into the XKMS-QCA or XKMS-CA store. It also adds the
 * certificate's critical extension OIDs and policy OIDs to the default policy set. If the local
 * lookup throws PKIException, the returned certificates are split into new and already known; all
 * of them are stored, and only the new ones are returned. The shorter overloads supply the default
 * URL and a null key-store list.
 */
package pl.fenteto.procertum.xkms.path;

import iaik.asn1.ObjectID;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.pki.util.Certs;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.certpolicies.CertPoliciesProcessor;
import pl.pelritec.webnotarius.xkms.CertPathFromXKMS;
import pl.pelritec.webnotarius.xkms.XKMS;

public class XkmsManagerImpl implements XkmsManager {

	Logger log = LogManager.getLogger(getClass());
	/**
	 * Default XKMS endpoint, used by the overloads that take no service URL.
	 */
	public static final String url = "https://gateway.example/ValidationGateway/xkms-proxy";
	
        
    /**
     * Obtained once from the factory and reset at the start of each path lookup.
     */
    private UniCertificateStoreManager certificateStoreManager;

    public XkmsManagerImpl() {
        super();
        certificateStoreManager = UniCertificateStoreManagerFactory.getInstance();
    }
	
	@Override
	public KeyStoreTransferObject getCertificationPath(X509Certificate certificate) {
		return getCertificationPath(certificate, url);
	}
	
	@Override
	public KeyStoreTransferObject getCertificationPath(X509Certificate certificate, String serviceUrl) {
		return getCertificationPath(certificate, serviceUrl, null);
	}
	
	@Override
	public KeyStoreTransferObject getCertificationPath(X509Certificate certificate, List<KeyStoreTransferObject> additionalKeyStores) {
		return getCertificationPath(certificate, url, additionalKeyStores);
	}

    /**
     * Returns null when the manager already finds a path, when the XKMS call yields nothing, or
     * when every returned certificate shares the subject's key or is already known. A null
     * certificate is rejected up front.
     */
    @Override
    public KeyStoreTransferObject getCertificationPath(X509Certificate certificate, String serviceUrl, List<KeyStoreTransferObject> additionalKeyStores) {
        if (certificate == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }

        CertPathFromXKMS keyStoreTransferObject = null;
        KeyStoreTransferObject result = null;
        // The property is process-wide and stays set after this method returns.
        System.setProperty("pl.pelritec.procertum.certificatestoremanager.enableAdditionalKeyStores", Boolean.TRUE.toString());
        try {
            // A failed reset is only logged, and the lookup goes on.
            certificateStoreManager.reset();
        } catch (PKIException e) {
            log.info("Exception while resetting Certificate Store Manager: " + e);
        }
        //wrzucenie zasobów trustowanych i politykowych ze storage'a
        if (!CollectionUtils.isEmpty(additionalKeyStores)) {
            addKeyStoreTransferObjects(additionalKeyStores);
        }

        //dodanie polityk certyfikatu do domyślnego zbioru polityk
        addCertificatePolicies(certificate);
        List<X509Certificate> newCertificates;
        // The local lookup's result is discarded. Only whether it throws PKIException matters,
        // because the exception is what triggers the XKMS request.
        try {
            //jeśli certyfikat jest trustowany lub istnieje dla niego ścieżka nie trzeba się komunikować z xkms
            certificateStoreManager.getCertificationPath(certificate);
        } catch (PKIException e1) {
            log.trace("Connecting to XKMS: {}", serviceUrl);
            keyStoreTransferObject = new XKMS().verifyCertificateXKMS(certificate, serviceUrl);
            // New certificates are picked out before the response is stored, so the check sees
            // only what the store held beforehand. Example: a response of the subject plus two
            // CAs, one of them already stored, gives a one-certificate result carrying the
            // response's qualified flag.
            if (keyStoreTransferObject != null) {
                //znajdujemy nowe certyfikaty
                newCertificates = findNewCertificates(keyStoreTransferObject, certificate);
                //dodajemy nowe certyfikaty do certificateStoreManagera
                addXkmsCertificates(keyStoreTransferObject);
                //jeśli lista nowych certyfikatów jest pusta, nie zwracamy wyniku
                result = newCertificates.isEmpty() ? null : new KeyStoreTransferObject(newCertificates, keyStoreTransferObject.isIsQualified());
            }
        }

        return result;
    }
    
    /**
     * Each caller-supplied store goes to the qualified or non-qualified XKMS store according to
     * its own flag.
     */
    private void addKeyStoreTransferObjects(List<KeyStoreTransferObject> additionalKeyStores) {
        for (KeyStoreTransferObject ks : additionalKeyStores) {
            storeCertificates(ks.getX509CertificateList(), ks.isQualified());
        }
    }
    
    /**
     * A null or empty list stores nothing. Otherwise every listed certificate is stored, including
     * any that share the subject's key.
     */
    private void addXkmsCertificates(CertPathFromXKMS keyStoreTransferObject) {
        if (!CollectionUtils.isEmpty(keyStoreTransferObject.getCerts())) {
            storeCertificates(keyStoreTransferObject.getCerts(), keyStoreTransferObject.isIsQualified());
        }
    }
    
    /**
     * Entries are keyed by subject friendly name, so a later certificate with the same name
     * replaces the earlier entry. A failing entry is logged and the loop continues.
     */
    private void storeCertificates(List<X509Certificate> certificates, boolean isQualified) {
        KeyStore keyStore = isQualified ? this.certificateStoreManager.getCertificateStore("XKMS-QCA")
                : this.certificateStoreManager.getCertificateStore("XKMS-CA");

        for (X509Certificate xKMScert : certificates) {
            try {
                keyStore.setCertificateEntry(CertificateInfoUtil.getSubjectFriendlyName(xKMScert), xKMScert);
                addCertificatePolicies(xKMScert);
            } catch (KeyStoreException e) {
                log.error("Exception while adding certificate to trusted keystore: " + e);
            }
        }
    }

    /**
     * Critical extension OIDs are added even when conversion to the IAIK certificate fails; in
     * that case only the policy OIDs are skipped.
     */
    private void addCertificatePolicies(X509Certificate certificate) {
        Set<String> policySet = CertPoliciesProcessor.getDefaultPolicySet();
        addPolicies(policySet, certificate.getCriticalExtensionOIDs());
        iaik.x509.X509Certificate iaikCert;
        try {
            iaikCert = CertificateUtils.convert(certificate);
            addPolicies(policySet, getPolicyOids(iaikCert));
        } catch (CertificateException e) {
            log.error("Error while converting certificate: " + e);
        }
    }
    
    private void addPolicies(Set<String> policySet, Collection<String> policies) {
        if (!CollectionUtils.isEmpty(policies)) {
            policySet.addAll(policies);
        }
    }
    
    /**
     * Keeps certificates whose public key differs from the subject's and that the manager does not
     * already find. A lookup failure drops only that certificate, and a null response, list or
     * subject gives an empty list.
     */
    private List<X509Certificate> findNewCertificates(CertPathFromXKMS xKMS, X509Certificate subject) {
        List<X509Certificate> newCertificates = new ArrayList<X509Certificate>();
        if (xKMS != null && xKMS.getCerts() != null && subject != null) {
            for (X509Certificate temp : (List<X509Certificate>) xKMS.getCerts()) {
                try {
                    if (!temp.getPublicKey().equals(subject.getPublicKey()) && !certificateStoreManager.findCertificate(temp)) {
                        newCertificates.add(temp);
                    }
                } catch (PKIException e) {
                    log.error("Exception while finding certificate: " + e);
                }
            }
        }

        return newCertificates;
    }

    /**
     * A certificate with no policy OIDs is treated as having anyPolicy, so the returned list is
     * never empty.
     */
    private List<String> getPolicyOids(iaik.x509.X509Certificate certificate) {
        List<String> policiesOID = Certs.getPoliciesOID(certificate);
        if (policiesOID == null) {
            policiesOID = new ArrayList<String>();
        }
        if (policiesOID.isEmpty()) {
            policiesOID.add(ObjectID.anyPolicy.getID());
        }

        return policiesOID;
    }
}
