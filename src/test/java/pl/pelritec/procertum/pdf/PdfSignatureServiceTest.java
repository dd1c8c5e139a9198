package pl.pelritec.procertum.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;

import pl.pelritec.itext.ext.PdfDSSObject;
import pl.pelritec.itext.ext.SignaturePDFUtil;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.tst.UniTSTException;
import standin.StandInServices;
import standin.TestPki;

class PdfSignatureServiceTest {

    private static final String STORE = "PdfSignatureServiceTest";

    @TempDir
    static Path dir;
    static StandInServices services;

    @BeforeAll
    static void start() throws Exception {
        services = StandInServices.start(dir, 0, 0);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("root", services.pki().certificate(TestPki.ROOT));
        UniCertificateStoreManagerFactory.getInstance().addCertificateStore(ks, STORE, false);
    }

    @AfterAll
    static void stop() throws Exception {
        UniCertificateStoreManagerFactory.getInstance().removeCertificateStore(STORE);
        services.stop();
    }

    private static byte[] pdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document d = new Document();
        PdfWriter.getInstance(d, out);
        d.open();
        d.add(new Paragraph("Umowa"));
        d.close();
        return out.toByteArray();
    }

    private static byte[] sign(String tsaPath) throws Exception {
        UniPDF pdf = UniPDFFactory.getInstance();
        PDFSignProperties props = new PDFSignProperties();
        props.put("pdf.signature.use.timestamp", "true");
        props.put("pl.pelritec.procertum.tst.tsaServerAddress", services.baseUrl() + tsaPath);
        pdf.setSignProperties(props);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.sign(new ByteArrayInputStream(pdf()), services.pki().certificate(TestPki.SIGNER),
                services.pki().key(TestPki.SIGNER), out);
        return out.toByteArray();
    }

    @Test
    void timestampedSignatureValidatesAndGetsLtvData() throws Exception {
        byte[] signed = sign("/tsa");
        UniPDF pdf = UniPDFFactory.getInstance();
        List<SignatureInfo> sigs = pdf.getSignatures(new ByteArrayInputStream(signed));
        assertEquals(1, sigs.size());
        assertNotNull(sigs.get(0).getFirstTimeStamp());
        String id = sigs.get(0).getId();
        pdf.validate(new ByteArrayInputStream(signed), id);

        ByteArrayOutputStream ltv = new ByteArrayOutputStream();
        pdf.verify(new ByteArrayInputStream(signed), id, ValidationDataFormat.PADES_LTV, ltv);
        PdfDSSObject dss = SignaturePDFUtil.getDSSFromPDF(new PdfReader(ltv.toByteArray()), id);
        assertTrue(dss.getCertList().contains(services.pki().certificate(TestPki.SIGNER)));
        assertFalse(dss.getCrlList().isEmpty() && dss.getOcspList().isEmpty());
        pdf.validate(new ByteArrayInputStream(ltv.toByteArray()), id);
    }

    @Test
    void basicProfileSignaturesVerifyAlsoAfterASecondOne() throws Exception {
        UniPDF pdf = UniPDFFactory.getInstance();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.addSign(new ByteArrayInputStream(sign("/tsa")), services.pki().certificate(TestPki.SIGNER),
                services.pki().key(TestPki.SIGNER), out);
        byte[] signed = out.toByteArray();
        assertEquals(2, pdf.getSignatures(new ByteArrayInputStream(signed)).size());
        // validation data for both signatures and the document time-stamp go into one valid document
        pdf.getVerifyProperties().put("pl.pelritec.procertum.tst.tsaServerAddress", services.baseUrl() + "/tsa");
        ByteArrayOutputStream ltv = new ByteArrayOutputStream();
        pdf.verify(new ByteArrayInputStream(signed), ValidationDataFormat.PADES_LTV, ltv);
        pdf.verify(new ByteArrayInputStream(ltv.toByteArray()));
        pdf.validate(new ByteArrayInputStream(ltv.toByteArray()));

        signed[new String(signed, "ISO-8859-1").indexOf("/Producer") + 1] = 'p';
        assertThrows(UniPDFException.class, () -> pdf.verify(new ByteArrayInputStream(signed)));
    }

    /** Only the adbe.pkcs7.detached form may go without the signing-certificate attribute, not ETSI.CAdES.detached. */
    @Test
    void cadesFormWithoutSigningCertificateFailsTheStructureCheck() throws Exception {
        X509Certificate cert = services.pki().certificate(TestPki.SIGNER);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfSignatureAppearance sap = PdfStamper.createSignature(new PdfReader(pdf()), out, '\0').getSignatureAppearance();
        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfNames.ETSI_CADES_DETACHED);
        dic.setDate(new PdfDate(Calendar.getInstance()));
        sap.setCryptoDictionary(dic);
        sap.preClose(new HashMap<>(Map.of(PdfName.CONTENTS, 16386)));
        // contentType, messageDigest and signingTime, no signing-certificate attribute
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", services.pki().key(TestPki.SIGNER), cert));
        gen.addCertificate(new JcaX509CertificateHolder(cert));
        byte[] cms = gen.generate(new CMSProcessableByteArray(sap.getRangeStream().readAllBytes()), false).getEncoded();
        PdfDictionary contents = new PdfDictionary();
        contents.put(PdfName.CONTENTS, new PdfString(Arrays.copyOf(cms, 8192)).setHexWriting(true));
        sap.close(contents);
        UniPDFException e = assertThrows(UniPDFException.class, () -> UniPDFFactory.getInstance().verify(new ByteArrayInputStream(out.toByteArray())));
        assertEquals(PKIErrorCode.SIGNER_INFO_EXCEPTION_001, e.getErrorCode());
    }

    @Test
    void changedDocumentFailsIntegrity() throws Exception {
        byte[] signed = sign("/tsa");
        String text = new String(signed, "ISO-8859-1");
        int at = text.indexOf("/Producer");
        signed[at + 1] = 'p';
        String id = SignaturePDFUtil.getSignatureNames(new PdfReader(signed).getAcroFields()).iterator().next();
        UniPDFException e = assertThrows(UniPDFException.class,
                () -> UniPDFFactory.getInstance().validate(new ByteArrayInputStream(signed), id));
        assertEquals(PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, e.getErrorCode());
    }

    @Test
    void failingTsaStopsSigningWithTheTimestampError() {
        UniPDFException e = assertThrows(UniPDFException.class, () -> sign("/brak"));
        assertInstanceOf(UniTSTException.class, e.getCause());
    }
}
