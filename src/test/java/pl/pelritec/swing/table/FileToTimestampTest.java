package pl.pelritec.swing.table;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import iaik.tsp.TimeStampToken;
import standin.TestPki;

/**
 * A file's time-stamp token from the stand-in TSA: the time the table shows is the token's time,
 * and the token covers the file's hash.
 */
class FileToTimestampTest {

    @TempDir
    Path dir;

    @Test
    void timestampDateComesFromToken() throws Exception {
        TestPki pki = TestPki.openOrCreate(dir.resolve("pki"), "http://127.0.0.1:18080");
        File file = Files.writeString(dir.resolve("dane.txt"), "dane do oznaczenia czasem").toFile();
        FileToTimestamp row = new FileToTimestamp(file);

        TimeStampRequestGenerator request = new TimeStampRequestGenerator();
        request.setCertReq(true);
        TimeStampResponse response = new TimeStampResponse(pki.timeStamp(request.generate(TSPAlgorithms.SHA256, row.getSha256Hash()).getEncoded()));
        File tst = dir.resolve("dane.txt.tst").toFile();
        Files.write(tst.toPath(), response.getTimeStampToken().getEncoded());
        row.setTimestampFile(tst);

        assertEquals(response.getTimeStampToken().getTimeStampInfo().getGenTime().getTime(), row.getTimestampDate());
        TimeStampToken token = new TimeStampToken(Files.readAllBytes(tst.toPath()));
        assertArrayEquals(row.getSha256Hash(), token.getTSTInfo().getMessageImprint().getHashedMessage());
        assertEquals(pki.certificate(TestPki.TSA), token.getSigningCertificate());
    }
}
