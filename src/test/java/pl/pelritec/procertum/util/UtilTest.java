package pl.pelritec.procertum.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pl.pelritec.commons.io.FileUtils;
import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.util.Comparators;

class UtilTest {

    @Test
    void base64AndHexRoundTrip() throws Exception {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        String b64 = Base64.encode(data);
        assertEquals(64, b64.indexOf('\n'));
        assertArrayEquals(data, Base64.decode(b64));
        assertEquals(b64, Base64.encode(new ByteArrayInputStream(data)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Base64.decode(b64, out);
        assertArrayEquals(data, out.toByteArray());

        assertEquals("00FF10", HexUtil.bytesToHex(new byte[] { 0, -1, 16 }));
        assertArrayEquals(new byte[] { 0, -1, 16 }, HexUtil.hexToBytes("00 ff10"));
        assertNull(HexUtil.hexToBytes("0G"));
        assertNull(HexUtil.hexToBytes("ABC"));
        assertEquals("ff", HexUtil.biToHex(BigInteger.valueOf(255)));
    }

    @Test
    void digestAcceptsNamesWithoutDash() throws Exception {
        byte[] d = Digest.digest(new ByteArrayInputStream("abc".getBytes(StandardCharsets.US_ASCII)), "SHA256");
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", HexUtil.bytesToHex(d));
    }

    @Test
    void sizeColumnSortsByValueWithUnits() {
        List<String> sizes = new ArrayList<>(List.of(FileUtils.byteCountToDisplaySize(1536 * 1024), "10 KB",
                FileUtils.byteCountToDisplaySize(900), "9 KB"));
        sizes.sort(Comparators.getNumberComparator());
        assertEquals(List.of("900 B", "9 KB", "10 KB", "1,5 MB"), sizes);
    }

    @Test
    void deltaTimeSplitsComparesAndFormats() {
        Date from = new Date(0);
        DeltaTime d = DeltaTime.calculateDeltaTime(from, new Date((2 * 86400 + 3 * 3600 + 4 * 60 + 5) * 1000L));
        assertEquals("2 d 3 h 4 min 5 s", DateTimeUtil.formatDeltaTime(d));
        assertTrue(d.compare(new DeltaTime(0, 0, 0, 3)) < 0);
        assertTrue(d.compare(new DeltaTime(0, 0, 51, 0)) > 0);
        assertNull(DeltaTime.calculateDeltaTime(new Date(5000), from));
    }

    @Test
    void checkListRequiresRegisteredTasksInStatus() throws Exception {
        SigVerCheckList list = new SigVerCheckList();
        list.putTasks(new SigVerTask[] { SigVerTask.INTEGRITY_VERIFICATION });
        SigVerTask[] req = { SigVerTask.INTEGRITY_VERIFICATION };
        assertThrows(TaskStatusRequirementException.class, () -> list.require(Status.SUCCEEDED, req));
        list.putTask(SigVerTask.INTEGRITY_VERIFICATION, Status.SUCCEEDED);
        list.require(Status.SUCCEEDED, req);
        assertThrows(TaskStatusRequirementException.class,
                () -> list.require(Status.SUCCEEDED, new SigVerTask[] { SigVerTask.SIGNER_CERT_PATH_BUILDING }));
    }

    @Test
    void domFindsByIdAndCanonicalizes() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(
                "<r xmlns:a=\"urn:a\"><a:x Id=\"s1\" b=\"2\"  a=\"1\"><y/></a:x></r>".getBytes(StandardCharsets.UTF_8)));
        Element x = DOMUtil.getElementById(doc, "#s1");
        assertEquals("x", x.getLocalName());
        assertTrue(DOMUtil.isContainedInElementNS((Element) x.getFirstChild(), "urn:a", "x"));
        assertEquals("urn:a", DOMUtil.getNameSpaceMap(doc).get("a"));
        x.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:a", "urn:a");
        assertEquals("<a:x xmlns:a=\"urn:a\" Id=\"s1\" a=\"1\" b=\"2\"><y></y></a:x>",
                new String(DOMUtil.canonizeNode(x, CanonicalizationMethod.INCLUSIVE), StandardCharsets.UTF_8));
    }
}
