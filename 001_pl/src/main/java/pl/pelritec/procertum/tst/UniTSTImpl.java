/*
 * Implements RFC 3161 time stamping over HTTP. Raw data is first hashed with SHA-256. A hash then
 * becomes a TimeStampRequest with a random 64-bit nonce and certReq set. requestToken posts that
 * request to the configured TSA URL, either as is or wrapped in CMS SignedData signed with a
 * client key, and checks the response against the request before it returns the DER token.
 * Verification runs the other way: it parses the token, recomputes the data digest with the
 * token's own hash algorithm, gets the signer certificate through UniTSTUtils from the IAIK form
 * of the token, and validates the TSA signature. Requests need setTSAURL first; verification does
 * not use the URL.
 */
package pl.pelritec.procertum.tst;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.HexUtil;

/**
 * Klient RFC 3161: żądania wysyłane metodą POST (application/timestamp-query), odpowiedzi
 * i znaczniki sprawdzane biblioteką BouncyCastle.
 */
class UniTSTImpl implements UniTST {
	private static final Logger logger = LogManager.getLogger(UniTSTImpl.class);

	/**
	 * Used for both the connect limit and the read limit, so each is 30 seconds. The read limit
	 * applies to each blocking read, not to the whole exchange.
	 */
	private static final int TIMEOUT_MS = 30000;

	/**
	 * One generator is shared by all instances and used only for request nonces.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Null until setTSAURL is called. requestToken rejects null and any value whose first four
	 * characters are not http, ignoring case.
	 */
	private String tsaUrl;

	@Override
	public void setTSAURL(String url) {
		this.tsaUrl = url;
	}

	@Override
	public byte[] getTimeStamp(InputStream data) throws UniTSTException {
		try {
			// SHA-256 gives a 32-byte digest, which createRequest maps to the SHA-256 algorithm
			// identifier.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] buf = new byte[8192];
			// Reads 8 KB chunks until the end of the stream. The stream is not closed here;
			// closing it is left to the caller.
			for (int n; (n = data.read(buf)) != -1;) {
				md.update(buf, 0, n);
			}
			return getTimeStampFromHash(md.digest());
		} catch (IOException | java.security.NoSuchAlgorithmException e) {
			// Wraps only read and digest-setup failures; errors from getTimeStampFromHash
			// propagate unchanged.
			throw new UniTSTException(e);
		}
	}

	@Override
	public byte[] getTimeStampFromHash(byte[] hash) throws UniTSTException {
		// The hash length is checked first, so a bad hash fails before any network access.
		TimeStampRequest request = createRequest(hash);
		// Without client authentication, the body is just the DER encoding of the request itself.
		return requestToken(request, encode(request));
	}

	@Override
	public byte[] getTimeStampTokenFromHashAuth(byte[] hash, X509Certificate clientCert, PrivateKey clientKey)
			throws UniTSTException {
		TimeStampRequest request = createRequest(hash);
		try {
			// Builds the JCA signature name from the key algorithm. An RSA key gives SHA256withRSA
			// and an EC key gives SHA256withECDSA; any other name is used as it is, so a DSA key
			// gives SHA256withDSA.
			String sigAlg = "SHA256with" + ("EC".equals(clientKey.getAlgorithm()) ? "ECDSA" : clientKey.getAlgorithm());
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder(sigAlg).build(clientKey), clientCert));
			// Puts the client certificate into the certificates set of the SignedData.
			gen.addCertificates(new JcaCertStore(List.of(clientCert)));
			// Passing true encapsulates the encoded request inside the SignedData, so the body
			// carries both the request and its signature.
			byte[] signedRequest = gen.generate(new CMSProcessableByteArray(request.getEncoded()), true).getEncoded();
			// The unsigned request object is still passed in, so the response is checked against
			// its nonce and hash.
			return requestToken(request, signedRequest);
		} catch (UniTSTException e) {
			// Rethrows errors from createRequest or requestToken unchanged, so the generic catch
			// below does not wrap them again as EXTERNAL_EXCEPTION.
			throw e;
		} catch (Exception e) {
			// String.valueOf turns a null exception message into the text null instead of failing.
			throw new UniTSTException(e, PKIErrorCode.EXTERNAL_EXCEPTION, String.valueOf(e.getMessage()));
		}
	}

	@Override
	public iaik.tsp.TimeStampToken verifyTimeStamp(byte[] token, byte[] data) throws UniTSTException {
		// Wraps the array in a stream so that both overloads share one verification path.
		return verifyTimeStamp(token, new ByteArrayInputStream(data));
	}

	@Override
	public iaik.tsp.TimeStampToken verifyTimeStamp(byte[] token, InputStream data) throws UniTSTException {
		TimeStampToken tst;
		try {
			// A token that does not parse as CMS SignedData is reported as CODING_ERROR before any
			// digest work.
			tst = new TimeStampToken(new CMSSignedData(token));
		} catch (Exception e) {
			throw new UniTSTException(e, PKIErrorCode.CODING_ERROR, String.valueOf(e.getMessage()));
		}
		byte[] imprint = tst.getTimeStampInfo().getMessageImprintDigest();
		byte[] digest;
		try {
			// Uses the hash algorithm recorded in the token, not a fixed one, so the data is
			// hashed the same way the TSA was asked to hash it.
			DigestCalculator dc = new JcaDigestCalculatorProviderBuilder().build()
					.get(tst.getTimeStampInfo().getHashAlgorithm());
			try (OutputStream os = dc.getOutputStream()) {
				// The digest is taken only after try-with-resources has closed the digest stream;
				// data itself stays open.
				data.transferTo(os);
			}
			digest = dc.getDigest();
		} catch (IOException e) {
			throw new UniTSTException(e);
		} catch (Exception e) {
			// Any failure other than reading, such as having no calculator for the algorithm, is
			// reported with the algorithm's OID.
			throw new UniTSTException(e, PKIErrorCode.UNSUPPORTED_DIGEST_ALGORITHM,
					tst.getTimeStampInfo().getHashAlgorithm().getAlgorithm().getId());
		}
		// Compares in constant time. On a mismatch, the token belongs to other data, so the signer
		// lookup and the signature check are never reached.
		if (!MessageDigest.isEqual(imprint, digest)) {
			logger.debug("Skrót danych " + HexUtil.bytesToHex(digest) + " różny od skrótu w znaczniku " + HexUtil.bytesToHex(imprint));
			throw new UniTSTException(PKIErrorCode.INVALID_HASH_VALUE, HexUtil.bytesToHex(digest));
		}
		iaik.tsp.TimeStampToken iaikToken;
		try {
			// The same bytes are parsed a second time in IAIK form, because UniTSTUtils and the
			// return type both use the IAIK token class.
			iaikToken = new iaik.tsp.TimeStampToken(token);
		} catch (Exception e) {
			throw new UniTSTException(e, PKIErrorCode.CODING_ERROR, String.valueOf(e.getMessage()));
		}
		X509Certificate signer;
		try {
			// certyfikat z tokenu albo z magazynu; musi być zaufany
			signer = UniTSTUtils.getSigningCertificate(iaikToken);
		} catch (UniTSTException e) {
			// Caught before the broader PKIException clause because UniTSTException is a subclass;
			// this keeps its error code from being wrapped again.
			throw e;
		} catch (PKIException e) {
			throw new UniTSTException(e);
		}
		try {
			// podpis TSA, atrybut ESS SigningCertificate i rozszerzenie timeStamping certyfikatu
			tst.validate(new JcaSimpleSignerInfoVerifierBuilder().build(signer));
		} catch (Exception e) {
			// Any validation failure, including a signature that does not match, is reported under
			// this single code.
			throw new UniTSTException(e, PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, String.valueOf(e.getMessage()));
		}
		logger.debug("Znacznik czasu z " + tst.getTimeStampInfo().getGenTime() + " zweryfikowany poprawnie");
		// Returns the IAIK form of the same token bytes, not the BouncyCastle object that was
		// validated.
		return iaikToken;
	}

	private static TimeStampRequest createRequest(byte[] hash) throws UniTSTException {
		ASN1ObjectIdentifier alg;
		// A null hash counts as length 0 and falls into the default branch. The digest length
		// picks the algorithm: 20 bytes is SHA-1, 32 is SHA-256 and 64 is SHA-512, while a 16-byte
		// hash throws INVALID_HASH_VALUE with its hex.
		switch (hash == null ? 0 : hash.length) {
			case 20: alg = TSPAlgorithms.SHA1; break;
			case 28: alg = TSPAlgorithms.SHA224; break;
			case 32: alg = TSPAlgorithms.SHA256; break;
			case 48: alg = TSPAlgorithms.SHA384; break;
			case 64: alg = TSPAlgorithms.SHA512; break;
			default:
				throw new UniTSTException(PKIErrorCode.INVALID_HASH_VALUE, hash == null ? "null" : HexUtil.bytesToHex(hash));
		}
		TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
		// Asks the TSA to put its signing certificate into the token it returns.
		gen.setCertReq(true);
		// Each request gets a fresh non-negative nonce below 2^64; response.validate later checks
		// that the response carries the same value.
		return gen.generate(alg, hash, new BigInteger(64, random));
	}

	private static byte[] encode(TimeStampRequest request) throws UniTSTException {
		try {
			return request.getEncoded();
		} catch (IOException e) {
			throw new UniTSTException(e);
		}
	}

	/**
	 * Wysyła żądanie do serwera TSA i sprawdza, czy odpowiedź pasuje do żądania.
	 */
	private byte[] requestToken(TimeStampRequest request, byte[] body) throws UniTSTException {
		// regionMatches with ignoreCase compares only the first four characters, so http:, https:
		// and HTTP: pass. ftp: or file: is rejected before any connection is made.
		if (tsaUrl == null || !tsaUrl.regionMatches(true, 0, "http", 0, 4)) {
			throw new UniTSTException(PKIErrorCode.UNSUPPORTED_PROTOCOL, String.valueOf(tsaUrl));
		}
		logger.debug("Wysyłanie żądania znacznika czasu do " + tsaUrl);
		TimeStampResponse response;
		try {
			// Opens a new connection for every request; nothing is kept between calls.
			HttpURLConnection con = (HttpURLConnection) new URL(tsaUrl).openConnection();
			con.setConnectTimeout(TIMEOUT_MS);
			con.setReadTimeout(TIMEOUT_MS);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			// The same content type is sent for both plain and signed request bodies.
			con.setRequestProperty("Content-Type", "application/timestamp-query");
			try (OutputStream os = con.getOutputStream()) {
				os.write(body);
			}
			// A non-200 status is turned into an IOException, so the catch below reports it
			// together with the URL.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + con.getResponseCode() + " " + con.getResponseMessage());
			}
			try (InputStream is = con.getInputStream()) {
				// Parses the DER TimeStampResp; a malformed body fails here and is reported as
				// EXTERNAL_EXCEPTION.
				response = new TimeStampResponse(is);
			}
		} catch (Exception e) {
			throw new UniTSTException(e, PKIErrorCode.EXTERNAL_EXCEPTION, tsaUrl + ": " + e.getMessage());
		}
		TimeStampToken token = response.getTimeStampToken();
		// A rejected request has a status but no token, so the status code and the status text go
		// into the error instead.
		if (token == null) {
			throw new UniTSTException(PKIErrorCode.EXTERNAL_EXCEPTION,
					tsaUrl + ": status " + response.getStatus() + " " + response.getStatusString());
		}
		try {
			// status, nonce, skrót i certyfikat zgodne z żądaniem
			response.validate(request);
			// Only the token is returned; the status around it is dropped once validation
			// succeeds.
			return token.getEncoded();
		} catch (Exception e) {
			throw new UniTSTException(e, PKIErrorCode.EXTERNAL_EXCEPTION, tsaUrl + ": " + e.getMessage());
		}
	}
}
