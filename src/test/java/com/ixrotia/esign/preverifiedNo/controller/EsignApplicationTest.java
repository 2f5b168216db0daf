package com.ixrotia.esign.preverifiedNo.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import esp.EspStandIn;

class EsignApplicationTest {

	static final String P12 = "src/test/resources/test.p12", PWD = "changeit", ALIAS = "esign", TICK = "src/test/resources/tick.png";

	@TempDir
	Path dir;

	/**
	 * A blank single-page pdf named loan.pdf, so the side files are expected as
	 * loan_documentIds.txt and loan_calTimeStamp.txt.
	 */
	String makePdf() throws Exception {
		File pdf = dir.resolve("loan.pdf").toFile();
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(pdf);
		}
		return pdf.getPath();
	}

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	static String inputHash(String xml) throws Exception {
		return parse(xml).getElementsByTagName("InputHash").item(0).getTextContent();
	}

	/**
	 * Checks the first Signature element against the .p12 certificate's public key, independently
	 * of the KeyInfo the signer embedded.
	 */
	static boolean validates(String xml) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(P12), PWD.toCharArray());
		X509Certificate certificate = (X509Certificate) keyStore.getCertificate(ALIAS);
		DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(),
				parse(xml).getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
	}

	@Test
	void signedRequestForPdfValidatesAndWritesSideFiles() throws Exception {
		String xml = new EsignApplication().getEsignRequestXml("", makePdf(), "ASP-1", "1", "https://asp.test/resp",
				P12, PWD, TICK, 0, ALIAS, 1, "Asha Rao", "Pune", "Loan agreement", 50, 50, 200, 60, null, "txn-1");
		assertTrue(validates(xml), xml);
		// Only the shape is checked, because the hash depends on the random document id.
		assertTrue(inputHash(xml).matches("[0-9a-f]{64}"));
		// getEsignRequestXml takes no signature type, yet the request asks for pkcs7.
		assertEquals("pkcs7", parse(xml).getDocumentElement().getAttribute("responseSigType"));
		assertTrue(dir.resolve("loan_documentIds.txt").toFile().exists());
		assertTrue(dir.resolve("loan_calTimeStamp.txt").toFile().exists());
	}

	@Test
	void espSignatureIsStampedOnThePdf() throws Exception {
		EsignApplication application = new EsignApplication();
		String pdf = makePdf(), output = dir + "/loan_signed.pdf";
		String request = application.getEsignRequestXml("", pdf, "ASP-1", "1", "https://asp.test/resp", P12, PWD, TICK, 0,
				ALIAS, 1, "Asha Rao", "Pune", "Loan agreement", 50, 50, 200, 60, null, "txn-4");
		// a second document's signature follows the first (id 1), which is this pdf's
		String response = EspStandIn.sign(request, P12, PWD, ALIAS).replace("</Signatures>",
				"<DocSignature id=\"2\" sigHashAlgorithm=\"SHA256\" error=\"\">AAAA</DocSignature></Signatures>");
		// The extra entry does not disturb stamping.
		assertEquals("Signature Inserted Successfully", application.getSignOnDocument(response, pdf, TICK, 0, 1, "Asha Rao",
				"Pune", "Loan agreement", 50, 50, 200, 60, null, output));

		byte[] signedPdf = Files.readAllBytes(Path.of(output));
		try (PDDocument document = Loader.loadPDF(signedPdf)) {
			PDSignature signature = document.getLastSignatureDictionary();
			byte[] signedContent = signature.getSignedContent(signedPdf);
			// Hashing the signed pdf's byte range again must give the request's InputHash. This
			// proves the second preparePdf pass reproduced the first byte for byte.
			assertEquals(inputHash(request), HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(signedContent)));
			// The PKCS7 is detached, so the covered bytes are supplied separately and the CMS
			// digest check runs over them.
			CMSSignedData pkcs7 = new CMSSignedData(new CMSProcessableByteArray(signedContent), new ByteArrayInputStream(signature.getContents(signedPdf)));
			SignerInformation signer = pkcs7.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder certificate = (X509CertificateHolder) pkcs7.getCertificates().getMatches(signer.getSID()).iterator().next();
			// verify recomputes the digest of the covered bytes, compares it with the signed
			// message digest and checks the RSA signature with the embedded certificate.
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
		}
		// Stamping removes both side files, so a response can be stamped only once per request.
		assertFalse(dir.resolve("loan_documentIds.txt").toFile().exists());
		assertFalse(dir.resolve("loan_calTimeStamp.txt").toFile().exists());

		// the signed pdf may replace the pdf itself
		request = application.getEsignRequestXml("", pdf, "ASP-1", "1", "https://asp.test/resp", P12, PWD, TICK, 0,
				ALIAS, 1, "Asha Rao", "Pune", "Loan agreement", 50, 50, 200, 60, null, "txn-5");
		// Passing the input path as the output works, because the file is written only after the
		// stamped bytes are complete.
		assertEquals("Signature Inserted Successfully", application.getSignOnDocument(EspStandIn.sign(request, P12, PWD, ALIAS),
				pdf, TICK, 0, 1, "Asha Rao", "Pune", "Loan agreement", 50, 50, 200, 60, null, pdf));
	}

	@Test
	void unsignedRequestCarriesSigTypeAndSignsValidly() throws Exception {
		EsignApplication application = new EsignApplication();
		// An empty pdf password is accepted like null, and the type raw passes through unchanged.
		String unsigned = application.generateUnsignedEsignRequestXml("", makePdf(), "ASP-1", "1", "https://asp.test/resp",
				TICK, 0, 1, "Asha Rao", "Pune", "Loan agreement", 50, 50, 200, 60, "", "txn-2", "raw");
		assertEquals(0, parse(unsigned).getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").getLength());
		assertEquals("raw", parse(unsigned).getDocumentElement().getAttribute("responseSigType"));
		assertTrue(validates(application.signRequestXmlUsingPrivateCertificate(unsigned, P12, PWD, ALIAS)));
	}

	@Test
	void requestForHashCarriesTheHashAndValidates() throws Exception {
		String hash = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08";
		String xml = new EsignApplication().generateEsignRequestXmlUsingHash("", hash, "ASP-1", "1",
				"https://asp.test/resp", P12, PWD, ALIAS, "txn-3", "pkcs7");
		// The hash is carried over exactly as given.
		assertEquals(hash, inputHash(xml));
		assertTrue(validates(xml));
	}

	@Test
	void failuresComeBackAsMessages() throws Exception {
		EsignApplication application = new EsignApplication();
		String failed = "<EsignResp ver=\"2.1\" status=\"0\" errCode=\"ESP-944\" errMsg=\"Signer cancelled\"/>";
		// No pdf exists in this test's folder, yet the failed status is reported, so the response
		// status is checked before the pdf is touched.
		assertTrue(application.getSignOnDocument(failed, dir + "/loan.pdf", TICK, 0, 1, "n", "l", "r", 50, 50, 200, 60, null,
				dir + "/out.pdf").startsWith("Please input proper valid success response"));
		// With the same failed response, an upper-case .PDF name gives a different message, so the
		// file name is checked before the response status.
		assertTrue(application.getSignOnDocument(failed, "/data/in/deed.PDF", TICK, 0, 1, "n", "l", "r", 50, 50, 200, 60, null,
				dir + "/out.pdf").contains("Not a valid pdf File"));
		// A wrong .p12 password comes back as an error string instead of an exception.
		assertTrue(application.signRequestXmlUsingPrivateCertificate("<Esign/>", P12, "wrong", ALIAS)
				.startsWith("Error occure because of :"));
	}
}
