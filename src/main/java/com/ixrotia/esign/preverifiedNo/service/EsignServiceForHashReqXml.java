/*
 * Like the pdf request, but for a hash the caller already holds: no pdf is read and no side files
 * are written.
 */
package com.ixrotia.esign.preverifiedNo.service;

import java.time.LocalDateTime;

/**
 * Builds the signed eSign request xml around a document hash that the caller computed.
 */
public class EsignServiceForHashReqXml {

	/**
	 * @return the request xml whose InputHash is hashDocFinger, signed with the .p12 certificate
	 */
	public String geteSignRequestXmlUsingHash(String eKycIdOrPre, String hashDocFinger, String aspID,
			String authMode, String responseUrl, String p12CertiPath,
			String p12CertiPwd, String alias, String txn, String respSignatureType) throws Exception {
		// The ts is the current local time with no server offset, and docInfo is always "Hash
		// document"; hashDocFinger goes in unchecked.
		String unsignedReqXml = EsignServiceForUnsignedReqXml.buildRequestXml(eKycIdOrPre, aspID, authMode, responseUrl, txn,
				respSignatureType, LocalDateTime.now().format(EsignServiceForUnsignedReqXml.TS_FORMAT), "Hash document", hashDocFinger);
		return new EsignServiceForUnsignedReqXml().getSignInReqXmlUsingP12(unsignedReqXml, p12CertiPath, p12CertiPwd, alias);
	}
}
