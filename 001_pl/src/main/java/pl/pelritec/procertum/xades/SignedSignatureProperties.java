package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.SigningTime;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.xml.parsers.ParserConfigurationException;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.policy.PolicyInfo;

/**
 * Interfejs klas budujacych definicje i informacje na temat podpisu złożonego
 *
 */
public interface SignedSignatureProperties {
    /**
     * Buduje i zwraca właściwości podpisu
     *
     * @param signingTime               czas złożenia podpisu
     * @param signProperties            ustawienia podpisu
     * @param policyInfo                polisy w/w przetwarzaniu
     * @param signatureValueId          id wartości podpisu
     * @param signingCertificateCertObj certyfikat signera
     * @return podpisane właściwości podpisu
     * @throws PKIException
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     * @throws ParserConfigurationException
     */
    iaik.xml.crypto.xades.SignedSignatureProperties createSignedSignatureProperties(SigningTime signingTime, SignProperties signProperties, PolicyInfo policyInfo, String signatureValueId, X509Certificate signingCertificateCertObj)
            throws PKIException, ParserConfigurationException, InvalidAlgorithmParameterException, NoSuchAlgorithmException;

}
