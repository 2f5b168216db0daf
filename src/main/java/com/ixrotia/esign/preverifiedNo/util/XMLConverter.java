/*
 * Unmarshals xml into the class of a sample object, such as new EsignResp(), whose own values are
 * never read; a new JAXBContext is built on every call.
 */
package com.ixrotia.esign.preverifiedNo.util;

import jakarta.xml.bind.JAXBContext;

import java.io.StringReader;

/**
 * Converts xml data into the JAXB model classes.
 */
public class XMLConverter {

	/**
	 * @param object an instance of the class to unmarshal into
	 * @param xmlData
	 * @return the unmarshalled object, of object's class
	 * @throws Exception
	 */
	public Object convertFromXMLToObject(Object object, String xmlData) throws Exception {
		return JAXBContext.newInstance(object.getClass()).createUnmarshaller().unmarshal(new StringReader(xmlData));
	}
}
