/*
 * Ties the request side to the response side for one pdf. The request path prepares the pdf,
 * records its document id and signing time, and signs the request. getSignOnPdf later prepares the
 * same pdf again from those recorded values and fills in the ESP's signature. Both passes must get
 * identical stamp inputs, so that the second yields exactly the bytes whose hash was sent.
 */
package com.ixrotia.esign.preverifiedNo.service;

import com.ixrotia.esign.preverifiedNo.util.EsignCommonFuntion;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * Makes the signed eSign request xml for a pdf document, and stamps the signature that the
 * ESP returns onto that pdf.
 */
public class EsignService {

	/**
	 * @return the request xml for the pdf, with responseSigType "pkcs7", signed with the .p12 certificate
	 */
	public String geteSignRequestXmlForASP(String ekycId, String pdfServerPath, String aspId,
			String authMode, String responseUrl, String p12CertificatePath,
			String p12CertiPwd, String tickImagePath, int apiServerTime,
			String alias, int pageNumberToInsertSignatureStamp, String nameToShowOnSignatureStamp,
			String locationToShowOnSignatureStamp, String reasonForSign, int xCo_ordinates, int yCo_ordinates,
			int signatureWidth, int signatureHeight, String pdf_Password, String txn) throws Exception {
		EsignServiceForUnsignedReqXml esignServiceXml = new EsignServiceForUnsignedReqXml();
		// This call also writes the document id and time side files beside the pdf, and it fixes
		// the response type to pkcs7 whatever the caller wants.
		String unsignedReqXml = esignServiceXml.getUnsignedRequestXml(ekycId, pdfServerPath, aspId, authMode, responseUrl,
				tickImagePath, apiServerTime, pageNumberToInsertSignatureStamp, nameToShowOnSignatureStamp,
				locationToShowOnSignatureStamp, reasonForSign, xCo_ordinates, yCo_ordinates, signatureWidth,
				signatureHeight, pdf_Password, txn, "pkcs7");
		// Signing comes last, because the enveloped signature covers the finished request xml.
		return esignServiceXml.getSignInReqXmlUsingP12(unsignedReqXml, p12CertificatePath, p12CertiPwd, alias);
	}

	/**
	 * Rebuilds the prepared pdf from its document id and signing time, puts the ESP's PKCS7 (under
	 * key 1) into the signature's /Contents and writes the signed pdf to outputFinalPdfPath.
	 */
	public void getSignOnPdf(Map<Integer, byte[]> pdfSignature, List<Long> documentIds, List<String> calTimeStamp,
			String inputPdfServerPath, String signatureStampImagePath, int apiServerTime,
			int pageNumberToInsertSignatureStamp, String nameToShowOnSignatureStamp, String locationToShowOnSignatureStamp,
			String reasonForSign, int xCo_ordinates, int yCo_ordinates, int signatureWidth, int signatureHeight,
			String pdf_Password, String outputFinalPdfPath) throws Exception {
		// written only once stamped, as outputFinalPdfPath may be the input pdf itself
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Only the first document id and time are used, so an empty list throws
		// IndexOutOfBoundsException; key 1 matches the InputHash id that the request gives its
		// single document.
		EsignServiceForUnsignedReqXml.preparePdf(inputPdfServerPath, pdf_Password, documentIds.get(0), calTimeStamp.get(0),
				signatureStampImagePath, pageNumberToInsertSignatureStamp, nameToShowOnSignatureStamp,
				locationToShowOnSignatureStamp, reasonForSign, xCo_ordinates, yCo_ordinates, signatureWidth,
				signatureHeight, pdfSignature.get(1), output);
		Files.write(Paths.get(outputFinalPdfPath), output.toByteArray());
		System.out.println("["+EsignCommonFuntion.generateTimeStampForLog()+"] :signed pdf written to " + outputFinalPdfPath);
	}
}
