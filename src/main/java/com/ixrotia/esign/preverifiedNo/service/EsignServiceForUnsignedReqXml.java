/*
 * Does the pdf work and the xml work of the eSign request. getUnsignedRequestXml runs preparePdf
 * once without a signature to learn the exact bytes the pdf signature will cover. It hashes those
 * bytes into the request and records the random document id and the signing time in two side
 * files. Given those same values and the ESP's PKCS7, preparePdf later reproduces the same bytes
 * and completes the pdf. buildRequestXml writes the unsigned xml, getSignInReqXmlUsingP12 adds an
 * XML signature to any such xml, and toXmlString serializes both.
 */
package com.ixrotia.esign.preverifiedNo.service;

import com.ixrotia.esign.preverifiedNo.controller.EsignApplication;
import com.ixrotia.esign.preverifiedNo.util.EsignCommonFuntion;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HexFormat;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Builds the eSign request xml (API 2.1) for a pdf document, prepares the pdf with its visible
 * signature stamp, and signs request xml with a .p12 certificate.
 */
public class EsignServiceForUnsignedReqXml {

	/** format of the request's ts and of the signing time kept in the time stamp file */
	static final DateTimeFormatter TS_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Prepares the pdf, writes its document id and signing time beside it and returns the
	 * unsigned request xml whose InputHash is the SHA-256 of the bytes the signature will cover.
	 */
	public String getUnsignedRequestXml(String eKycIdOrPre, String pdfServerPath, String aspID,
			String authMode, String responseUrl, String signatureStampImagePath, int apiServerTime,
			int pageNumberToInsertSignatureStamp, String nameToShowOnSignatureStamp, String locationToShowOnSignatureStamp,
			String reasonForSign, int l_xCoOrdinates, int l_yCoOrdinates, int l_signatureWidth,
			int l_signatureHeight, String pdf_Password, String txn, String respSignatureType) throws Exception {

		// The one string serves as the request ts and as the pdf signing time. apiServerTime
		// shifts it in minutes, so 5 at 10:00:00 gives 10:05:00, and a negative value moves it
		// back. Seconds are the finest unit, which lets preparePdf parse it back exactly.
		String ts = LocalDateTime.now().plusMinutes(apiServerTime).format(TS_FORMAT);
		// Random per request; preparePdf needs this same value later to reproduce identical bytes,
		// so it is written to a side file below.
		long documentId = new SecureRandom().nextLong();
		// No PKCS7 and a null stream: only the covered bytes are wanted here, and nothing is
		// written to disk.
		byte[] signedContent = preparePdf(pdfServerPath, pdf_Password, documentId, ts, signatureStampImagePath,
				pageNumberToInsertSignatureStamp, nameToShowOnSignatureStamp, locationToShowOnSignatureStamp, reasonForSign,
				l_xCoOrdinates, l_yCoOrdinates, l_signatureWidth, l_signatureHeight, null, OutputStream.nullOutputStream());
		// Lower-case hex, always 64 characters for SHA-256.
		String inputHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(signedContent));

		// Strips the last extension, so dir/loan.pdf gives dir/loan; a path with no dot throws
		// StringIndexOutOfBoundsException before anything is written.
		String sideFileBase = pdfServerPath.substring(0, pdfServerPath.lastIndexOf('.'));
		// A later request for the same pdf overwrites both files, so after that only the latest
		// request's response can be stamped onto it.
		Files.writeString(Paths.get(sideFileBase + EsignApplication.DOCUMENT_ID), documentId + System.lineSeparator());
		Files.writeString(Paths.get(sideFileBase + EsignApplication.TIME_STAMP), ts + System.lineSeparator());
		System.out.println("["+EsignCommonFuntion.generateTimeStampForLog()+"] :document id and time stamp written beside " + pdfServerPath);

		// docInfo carries the file name only, without its folder.
		return buildRequestXml(eKycIdOrPre, aspID, authMode, responseUrl, txn, respSignatureType, ts,
				new File(pdfServerPath).getName(), inputHash);
	}

	/**
	 * Signs the request xml with an enveloped XML signature (RSA-SHA256), made with the key and
	 * certificate stored under alias in the .p12 certificate.
	 */
	public String getSignInReqXmlUsingP12(String unsignedReqXml, String p12CertiPath, String p12CertiPwd, String alias) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12CertiPath)) {
			// A wrong password makes load throw before any key is read.
			keyStore.load(in, p12CertiPwd.toCharArray());
		}
		// The key password is taken to equal the store password; an unknown alias gives null,
		// which is turned into the exception below.
		PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, p12CertiPwd.toCharArray());
		if (privateKey == null) {
			throw new Exception("No private key under alias " + alias + " in " + p12CertiPath);
		}
		X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// The DOM signing API needs namespace awareness. trim drops leading whitespace, which
		// would make the parser reject a following xml declaration.
		Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(unsignedReqXml.trim())));

		XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");
		// URI "" references the whole document, and the enveloped transform leaves the Signature
		// element out of the digest. A verifier therefore recomputes the same value after the
		// signature has been added.
		Reference reference = signatureFactory.newReference("", signatureFactory.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(signatureFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		// RSA_SHA256 needs an RSA key; a key of another type makes sign throw.
		SignedInfo signedInfo = signatureFactory.newSignedInfo(
				signatureFactory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				signatureFactory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference));
		KeyInfoFactory keyInfoFactory = signatureFactory.getKeyInfoFactory();
		// The certificate is embedded in KeyInfo as X509Data, so the signed xml names its own
		// verification key.
		KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
				keyInfoFactory.newX509Data(Collections.singletonList(certificate))));
		// The Signature element is appended as the last child of the root Esign element.
		signatureFactory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(privateKey, document.getDocumentElement()));
		return toXmlString(document);
	}

	/**
	 * Builds the unsigned Esign request xml around the document hash.
	 */
	static String buildRequestXml(String ekycId, String aspId, String authMode, String responseUrl, String txn,
			String responseSigType, String ts, String docInfo, String inputHash) throws Exception {
		// The builder is not namespace aware, so Esign and its children carry no namespace.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element esign = document.createElement("Esign");
		// Fixed values besides the arguments: version 2.1, ekycIdType A, and preVerified and
		// organizationFlag n. An empty ekycId still gives an empty attribute.
		String[][] attributes = { { "ver", "2.1" }, { "sc", "Y" }, { "ts", ts }, { "txn", txn }, { "ekycId", ekycId },
				{ "ekycIdType", "A" }, { "aspId", aspId }, { "AuthMode", authMode }, { "responseSigType", responseSigType },
				{ "preVerified", "n" }, { "organizationFlag", "n" }, { "responseUrl", responseUrl } };
		for (String[] attribute : attributes) {
			esign.setAttribute(attribute[0], attribute[1]);
		}
		Element docs = document.createElement("Docs");
		Element hash = document.createElement("InputHash");
		// The single document always has id 1, which is why getSignOnPdf reads the ESP's signature
		// under key 1.
		hash.setAttribute("id", "1");
		hash.setAttribute("hashAlgorithm", "SHA256");
		hash.setAttribute("docInfo", docInfo);
		hash.setTextContent(inputHash);
		docs.appendChild(hash);
		esign.appendChild(docs);
		document.appendChild(esign);
		return toXmlString(document);
	}

	/**
	 * Opens the pdf, adds a pkcs7 detached signature with its visible stamp and saves it
	 * incrementally. The same inputs, document id and signing time give the same bytes.
	 * When pkcs7 is given it goes into the signature's /Contents and the pdf is written to output.
	 *
	 * @return the bytes that the signature's /ByteRange covers
	 */
	static byte[] preparePdf(String pdfPath, String pdfPassword, long documentId, String signingTime,
			String stampImagePath, int pageNumber, String name, String location, String reason,
			int x, int y, int width, int height, byte[] pkcs7, OutputStream output) throws IOException {
		// signingTime must have exactly TS_FORMAT's shape. It is read in the system zone, so both
		// passes must run in the same zone for the signing date, and thus the bytes, to match.
		Calendar signDate = GregorianCalendar.from(LocalDateTime.parse(signingTime, TS_FORMAT).atZone(ZoneId.systemDefault()));
		// A null password is passed as the empty string.
		try (PDDocument document = Loader.loadPDF(new File(pdfPath), pdfPassword == null ? "" : pdfPassword);
				SignatureOptions options = new SignatureOptions()) {
			// Fixing the document id, together with the signing date, is what makes the saved
			// bytes repeatable for the same inputs.
			document.setDocumentId(documentId);
			PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			signature.setName(name);
			signature.setLocation(location);
			signature.setReason(reason);
			signature.setSignDate(signDate);
			// pageNumber is 1-based, so 0 or a page past the end fails here. The four text lines
			// become the stamp's text.
			options.setVisualSignature(new ByteArrayInputStream(createStampTemplate(document, pageNumber - 1,
					new PDRectangle(x, y, width, height), stampImagePath,
					new String[] { "Signed by: " + name, "Location: " + location, "Reason: " + reason, "Date: " + signingTime })));
			options.setPage(pageNumber - 1);
			document.addSignature(signature, options);
			// Reserves the /Contents space and computes the /ByteRange; getContent yields exactly
			// the bytes that range covers.
			ExternalSigningSupport externalSigning = document.saveIncrementalForExternalSigning(output);
			byte[] signedContent = externalSigning.getContent().readAllBytes();
			if (pkcs7 != null) {
				// The PKCS7 must fit the space reserved by the default SignatureOptions, since no
				// preferred size is set.
				externalSigning.setSignature(pkcs7);
			}
			return signedContent;
		}
	}

	/**
	 * A one-page pdf holding the signature field whose appearance is the stamp: the tick image
	 * and the text lines in Helvetica.
	 */
	private static byte[] createStampTemplate(PDDocument source, int pageIndex, PDRectangle rectangle,
			String imagePath, String[] lines) throws IOException {
		try (PDDocument template = new PDDocument()) {
			// The template page copies the target page's media box, so the rectangle means the
			// same coordinates on both.
			template.addPage(new PDPage(source.getPage(pageIndex).getMediaBox()));
			PDAcroForm acroForm = new PDAcroForm(template);
			template.getDocumentCatalog().setAcroForm(acroForm);
			acroForm.setSignaturesExist(true);
			acroForm.setAppendOnly(true);
			acroForm.getCOSObject().setDirect(true);
			PDSignatureField signatureField = new PDSignatureField(acroForm);
			acroForm.getFields().add(signatureField);
			PDAnnotationWidget widget = signatureField.getWidgets().get(0);
			widget.setRectangle(rectangle);

			PDFormXObject form = new PDFormXObject(new PDStream(template));
			form.setResources(new PDResources());
			form.setFormType(1);
			// The bounding box starts at 0,0 with the stamp's size, so the drawing below uses
			// coordinates local to the stamp.
			form.setBBox(new PDRectangle(rectangle.getWidth(), rectangle.getHeight()));
			PDAppearanceDictionary appearance = new PDAppearanceDictionary();
			appearance.getCOSObject().setDirect(true);
			PDAppearanceStream appearanceStream = new PDAppearanceStream(form.getCOSObject());
			appearance.setNormalAppearance(appearanceStream);
			widget.setAppearance(appearance);

			float height = rectangle.getHeight();
			// Font size is a fifth of the stamp height. A stamp 60 high gives a size of 12 and a
			// leading of 14.4, with the tick image 60 by 60 at the left. Text starts at x 62 with
			// baselines at 48, 33.6, 19.2 and 4.8, so the four lines just fit.
			float fontSize = height / 5;
			try (PDPageContentStream content = new PDPageContentStream(template, appearanceStream)) {
				content.drawImage(PDImageXObject.createFromFile(imagePath, template), 0, 0, height, height);
				content.beginText();
				// Standard 14 Helvetica only encodes WinAnsi characters, so a name, location or
				// reason outside that set makes showText throw.
				content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), fontSize);
				content.setLeading(fontSize * 1.2f);
				content.newLineAtOffset(height + 2, height - fontSize);
				for (String line : lines) {
					content.showText(line);
					content.newLine();
				}
				content.endText();
			}
			ByteArrayOutputStream templateBytes = new ByteArrayOutputStream();
			template.save(templateBytes);
			return templateBytes.toByteArray();
		}
	}

	private static String toXmlString(Document document) throws Exception {
		StringWriter writer = new StringWriter();
		// A default Transformer copies the DOM unchanged and writes an xml declaration first.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}
}
