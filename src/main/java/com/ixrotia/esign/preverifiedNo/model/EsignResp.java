/*
 * JAXB fills these classes from the ESP's response: the status attribute, and under Signatures one
 * DocSignature per signed document, whose base64 text arrives already decoded as bytes. Only
 * getters exist, as values are set by field access.
 */
package com.ixrotia.esign.preverifiedNo.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * The eSign response (EsignResp) that the ESP returns; unknown attributes and elements are ignored.
 */
@XmlRootElement(name = "EsignResp")
@XmlAccessorType(XmlAccessType.FIELD)
public class EsignResp {

	@XmlAttribute
	private String status;

	/**
	 * Null when the response has no Signatures element, as in a failed response.
	 */
	@XmlElement(name = "Signatures")
	private Signatures signatures;

	public String getStatus() {
		return status;
	}

	public Signatures getSignatures() {
		return signatures;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Signatures {

		/**
		 * Each DocSignature element becomes one entry, in document order; its id attribute is not
		 * mapped.
		 */
		@XmlElement(name = "DocSignature")
		private DocSignature[] docSignature;

		public DocSignature[] getDocSignature() {
			return docSignature;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class DocSignature {

		/** the base64 PKCS7 of the element, decoded */
		@XmlValue
		private byte[] value;

		public byte[] getValue() {
			return value;
		}
	}
}
