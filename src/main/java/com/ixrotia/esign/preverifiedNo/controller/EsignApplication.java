/*
 * Exposes the eSign workflow as public methods that each create a service object, delegate to it
 * and log start and end with a timestamp. A request can be built in three ways: from a pdf
 * together with .p12 certificate details in one call, from a pdf as unsigned xml that
 * signRequestXmlUsingPrivateCertificate then signs, or from a document hash. getSignOnDocument
 * handles the returned response. It parses the eSign response xml into EsignResp and reads
 * document ids and timestamps from two text files that must already sit beside the input pdf. It
 * then hands the signature values to EsignService.getSignOnPdf and deletes those files. Failures
 * inside the delegated calls come back as message strings rather than exceptions, so callers must
 * tell results apart from error text.
 */
package com.ixrotia.esign.preverifiedNo.controller;

import com.ixrotia.esign.preverifiedNo.model.EsignResp;
import com.ixrotia.esign.preverifiedNo.service.EsignService;
import com.ixrotia.esign.preverifiedNo.service.EsignServiceForHashReqXml;
import com.ixrotia.esign.preverifiedNo.service.EsignServiceForUnsignedReqXml;
import com.ixrotia.esign.preverifiedNo.util.EsignCommonFuntion;
import com.ixrotia.esign.preverifiedNo.util.XMLConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 
 * Entry point for generating eSign request xml data (from a pdf document or a
 * document hash), signing request xml with a .p12 certificate and stamping the
 * signatures of an eSign response onto a pdf document.
 * 
 */
public class EsignApplication {

	/**
	 * Path separator strings for Windows style and Linux style paths.
	 */
	public static final String DIR_PATH_WINDOWS = "\\";
	public static final String DIR_PATH_LINUX = "/";
	
	/**
	 * These suffixes are appended to the pdf's base name to locate the two text files that
	 * getSignOnDocument reads; for contract.pdf they give contract_calTimeStamp.txt and
	 * contract_documentIds.txt.
	 */
	public static final String TIME_STAMP = "_calTimeStamp.txt"; 	
	public static final String DOCUMENT_ID = "_documentIds.txt";

	public static void main(String[] args) throws Exception {
	}

	/**
	 * constructor of EsignApplication
	 * 
	 * @throws Exception
	 */
	public EsignApplication() throws Exception {}

	/**
	 * method to generate eSignRequest xml data.
	 * 
	 * @param ekycId
	 * @param pdfServerPath
	 * @param aspId
	 * @param authMode
	 * @param responseUrl
	 * @param p12CertificatePath
	 * @param p12CertiPwd
	 * @param tickImagePath
	 * @param apiServerTime
	 * @param alias
	 * @param pageNumberToInsertSignatureStamp
	 * @param nameToShowOnSignatureStamp
	 * @param locationToShowOnSignatureStamp
	 * @param reasonForSign
	 * @param xCo_ordinates
	 * @param yCo_ordinates
	 * @param signatureWidth
	 * @param signatureHeight
	 * @param pdf_Password
	 * @param txn
	 * @return eSignXmlData
	 */
	public String getEsignRequestXml(String ekycId, String pdfServerPath, String aspId,
			 						 String authMode, String responseUrl, String p12CertificatePath,
			 						 String p12CertiPwd, String tickImagePath, int apiServerTime,					
			 						 String alias, int pageNumberToInsertSignatureStamp, String nameToShowOnSignatureStamp,
			 						 String locationToShowOnSignatureStamp, String reasonForSign, int xCo_ordinates, int yCo_ordinates, 	
			                         int signatureWidth, int signatureHeight, String pdf_Password,
		 							 String txn) {
	
		// The whole request build is delegated to EsignService.geteSignRequestXmlForASP, which
		// receives the pdf, the stamp layout and the .p12 details in one call. Any exception it
		// raises becomes a string, so the caller receives either request xml or text starting with
		// 'Error occure because of :'.
		System.out.println("["+EsignCommonFuntion.generateTimeStampForLog()+"] :calling geteSignRequestXml() method...");
		System.out.println("pdfServerPath:"+pdfServerPath+"\n private certificate path:"+p12CertificatePath+" \n server time:"+apiServerTime);		
	
		EsignService esignService = null;
		String signDocRequestXml = null;		
		esignService = new EsignService();
		try {	
		
			signDocRequestXml = esignService.geteSignRequestXmlForASP(ekycId, pdfServerPath, 
																	aspId, authMode, responseUrl,
																	p12CertificatePath, p12CertiPwd, tickImagePath,
																	apiServerTime, alias, pageNumberToInsertSignatureStamp, 
																	nameToShowOnSignatureStamp, locationToShowOnSignatureStamp, reasonForSign, xCo_ordinates, 
																	yCo_ordinates, signatureWidth, signatureHeight, pdf_Password, txn);
			
			System.out.println("["+EsignCommonFuntion.generateTimeStampForLog()+"] : geteSignRequestXml() method execution completed...");
			return signDocRequestXml;
		} catch (Exception e) {
			e.printStackTrace();
			return "Error occure because of :" + e.getMessage();
		}

	}

	/**
	 * to get pdf signed with signature.
	 *  pdf file provided to stamp signature.
	 * @param eSignResp
	 * @param l_inputPdfServerPath
	 * @param l_signatureStampImagePath
	 * @param l_apiServerTime
	 * @param l_pageNumberToInsertSignatureStamp
	 * @param l_nameToShowOnSignatureStamp
	 * @param l_locationToShowOnSignatureStamp
	 * @param l_reasonForSign
	 * @param i_xCo_ordinates
	 * @param i_yCo_ordinates
	 * @param i_signatureWidth
	 * @param i_signatureHeight
	 * @param p_pdf_Password
	 * @param p_FinalServerPath
	 * @return status or error message
	 * @throws Exception
	 */
	public String getSignOnDocument(String eSignResp, String l_inputPdfServerPath, String l_signatureStampImagePath,
									int l_apiServerTime, int l_pageNumberToInsertSignatureStamp, String l_nameToShowOnSignatureStamp, 
									String l_locationToShowOnSignatureStamp, String l_reasonForSign, int i_xCo_ordinates,
									int i_yCo_ordinates, int i_signatureWidth, int i_signatureHeight,
									String p_pdf_Password, String p_FinalServerPath) throws Exception {
	
		// Every outcome is returned as a string: a success message, a validation message, or an
		// exception message. Exceptions raised inside the try below, including those rethrown by
		// the inner catches, land in the outer catch and come back as 'Error occure because of :'
		// text.
		String l_result = new String();
		String timeStampFilePath = new String();
		
		 String pdfFileAbsolutePath = new String(l_inputPdfServerPath);
		 XMLConverter XMLconverter = new XMLConverter();		 
		 EsignResp l_eSignResponse = new EsignResp();		
		 String pdfName = new String();
					
		 // This picks the separator used to split the directory from the file name. Any '/' in the
		 // path selects '/', otherwise a backslash selects '\\', and with neither the os.name
		 // property is compared with 'windows' ignoring case. The choice matters because
		 // lastIndexOf(slash) below must find the separator, or substring receives -1 and throws.
		 String slash = "";
		 String outputFinalPdfPath = p_FinalServerPath;
		 if(!pdfFileAbsolutePath.contains("/")){
					
			 if(pdfFileAbsolutePath.contains("//")){
					slash = "//";	
			}else if(pdfFileAbsolutePath.contains("\\")){
					slash = "\\";
			}else{
				System.out.println("Path is getting as per OS detection");	
				if(System.getProperty("os.name").equalsIgnoreCase("windows")){
					slash = "\\";
				}else{
					slash = "/";
				}
			}
	}else{
			
		slash = "/";
	}
	System.out.println("["+EsignCommonFuntion.generateTimeStampForLog()+"] :calling getSignOnDocument() method");

	try {			

			// A null eSignResp fails here with a NullPointerException, which the outer catch
			// returns as an error string.
			System.out.println(" Inside getSignOnDocument - eSignResp:" + eSignResp.length());
			System.out.println(" Inside getSignOnDocument method - l_inputPdfServerPath : = [ "+pdfFileAbsolutePath+" ]");
			try {
				// The trimmed response xml is unmarshalled into EsignResp. A parse failure returns
				// the bare exception message, without the usual error prefix.
				l_eSignResponse = (EsignResp) XMLconverter.convertFromXMLToObject(l_eSignResponse, eSignResp.trim());

			} catch (Exception e) {
				System.out.println(" Inside getSignOnDocument Method - First Exception occured at eSign response digestion:" + e +"error :"+  e.getMessage());
				return e.getMessage();
			}
			
			System.out.println("Inside getSignOnDocument method  - JAR OS type = " +  System.getProperty("os.name"));
			
			File file = new File(pdfFileAbsolutePath);
			// Only a file name ending exactly in '.pdf' is accepted. The check is case-sensitive,
			// so 'X.PDF' gets the not-valid-pdf message.
			if (file.getName().endsWith(".pdf")) {
				pdfName = file.getName();
				String pdfDirectoryPath = pdfFileAbsolutePath.substring(0, pdfFileAbsolutePath.lastIndexOf(slash));
				System.out.println("Inside getSignOnDocument Method p_pdfAbsolutePath = [ "+pdfDirectoryPath+" ]");
				System.out.println("Inside getSignOnDocument Method pdfFileName = [ "+pdfName+" ]");
				String l_pdfName = pdfName.substring(0, pdfName.lastIndexOf("."));
				System.out.println("Inside getSignOnDocument Method l_pdfName = [ "+l_pdfName+" ]");
				
				System.out.println("Inside getSignOnDocument Method pdfAbsolutePathh = [" + pdfDirectoryPath + " ]");
			    // Example: for '/data/docs/contract.pdf' the directory is '/data/docs' and
			    // l_pdfName is 'contract', giving '/data/docs/contract_documentIds.txt' here and
			    // '/data/docs/contract_calTimeStamp.txt' on the next line.
			    String documentIDFilePath = pdfDirectoryPath + slash + l_pdfName +DOCUMENT_ID;   
			    timeStampFilePath = pdfDirectoryPath + slash + l_pdfName +TIME_STAMP;
			    System.out.println("Inside getSignOnDocument Method documentIDFilePath = [ "+documentIDFilePath+" ]");
				System.out.println("Inside getSignOnDocument Method timeStampFilePath = [ "+timeStampFilePath+" ]");
				
				// Only status '1' leads to stamping. Any other status returns a message asking for
				// a success response, and no files are read or deleted.
				if(l_eSignResponse.getStatus().equalsIgnoreCase("1"))
				 {
					
					// A TreeMap keeps the signatures ordered by document number, so iterating it
					// follows the order of DocSignature in the response.
					Map<Integer, byte[]> PdfSigneture = new TreeMap<Integer, byte[]>();
					List<Long> documentIds = new ArrayList<Long>();
					List<String> calTimeStamp = new ArrayList<String>();
					String line_l = new String();
					
					/******************* Read Document Ids ***********************/
					try (BufferedReader br = new BufferedReader(new FileReader(documentIDFilePath))) {
						// Each non-empty line must hold one document id parsable as a long. A line
						// of only spaces is not skipped and fails parsing. A missing file or a
						// non-numeric line returns the exception message and stops before
						// stamping.
						while ((line_l = br.readLine()) != null) {
							if (!line_l.equalsIgnoreCase("")) {
								documentIds.add(Long.parseLong(line_l));
							}
						}
					} catch (Exception e) {
						System.out.println("Inside getSignOnDocument() Exception occured during timestamp read operation."+e.getMessage());
						e.printStackTrace();
						l_result = e.getMessage();
						return l_result;
					}
					
					
					/****************** Read Time Stamp *******************************/
					
					try (BufferedReader br_new = new BufferedReader(new FileReader(timeStampFilePath))) {
						// Timestamp lines are kept as raw strings in file order, with empty lines
						// skipped, and are handed unchanged to getSignOnPdf along with the ids.
						while ((line_l = br_new.readLine()) != null) {
							if (!line_l.equalsIgnoreCase("")) {
								calTimeStamp.add(line_l);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("Inside getSignOnDocument Exception occured during timestamp read operation."+e.getMessage());
						l_result = e.getMessage();
						return l_result;
					}
					
					// Each DocSignature value in the response is written into PdfSigneture under its
					// document's number (1 for the first) before the stamping call.
					for (int j = 0; j < l_eSignResponse.getSignatures().getDocSignature().length; j++) {
						PdfSigneture.put(j + 1, l_eSignResponse.getSignatures().getDocSignature()[j].getValue());
					}
					try {						
							System.out.println("["+EsignCommonFuntion.generateTimeStampForLog()+"] :Calling internal Esign service method:");
							EsignService esignService = null;
							esignService = new EsignService();									
					        // getSignOnPdf receives the ordered signatures, the ids and the
					        // timestamps, plus the original input path, the stamp layout, the pdf
					        // password and p_FinalServerPath as the output path. The text files
					        // are removed only if this call returns without an exception.
					        esignService.getSignOnPdf(PdfSigneture, documentIds,  calTimeStamp,l_inputPdfServerPath,  l_signatureStampImagePath, l_apiServerTime,
									l_pageNumberToInsertSignatureStamp, l_nameToShowOnSignatureStamp, l_locationToShowOnSignatureStamp, l_reasonForSign, i_xCo_ordinates,
									i_yCo_ordinates, i_signatureWidth, i_signatureHeight, p_pdf_Password, outputFinalPdfPath);							
						
						System.out.println("File to be remove: \n" + documentIDFilePath + " \n" + timeStampFilePath);
							try {
								
								// Both paths are built with a '.txt' suffix above, so this test
								// passes and both deletes run. File.delete reports failure through
								// its return value rather than an exception, so success is still
								// reported if a file remains.
								if (documentIDFilePath.endsWith(".txt") || timeStampFilePath.endsWith(".txt")) {
									new File(documentIDFilePath).delete();
			    					new File(timeStampFilePath).delete();
			    				}
	    					
	    					} catch (Exception e) {
	    						e.printStackTrace();
	    						System.out.println("Error at Deleting file"+e.getMessage());
	    						throw e;
	    					}
							l_result = "Signature Inserted Successfully";
						System.out.println("["+EsignCommonFuntion.generateTimeStampForLog() +"] :" + l_result);
						return l_result;
							
					}catch (IOException e) {
						e.printStackTrace();
						System.out.println("In getSignOnDocument Method Exception occured = " +e.getMessage());
						throw e;
					}
				}else{
					l_result = "Please input proper valid success response for stamping process.";
					return l_result;
				}	
			}else{
				System.out.println("Inside getSignOnDocument method -- : Not a valid pdf File -- "+file.getName());
				  l_result = file.getName()+" : Not a valid pdf File. Please input proepr & valid qualified pdf path including pdf name with extension for stamping.";
				return l_result;
			}								
	} catch (Exception e) {
			e.printStackTrace();
			System.out.println("In getSignOnDocument Method Exception occured = " +e.getMessage());
			return "Error occure because of :" + e.getMessage();
		}
		
	}
	
	/**
	 * 
	 * Method to generate Unsigned Esign request xml for a pdf document specifying respSignatureType
	 * @param eKycIdOrPre
	 * @param pdfServerPath
	 * @param aspID
	 * @param authMode
	 * @param responseUrl
	 * @param signatureStampImagePath
	 * @param apiServerTime			
	 * @param pageNumberToInsertSignatureStamp
	 * @param nameToShowOnSignatureStamp
	 * @param locationToShowOnSignatureStamp
	 * @param reasonForSign
	 * @param l_xCoOrdinates
	 * @param l_yCoOrdinates
	 * @param l_signatureWidth
	 * @param l_signatureHeight
	 * @param pdf_Password
	 * @param txn
	 * @param respSignatureType
	 * @return unsignedEsignRequestXml Data
	 * @throws Exception
	 */
	public String generateUnsignedEsignRequestXml(String eKycIdOrPre, String pdfServerPath, String aspID,
			String authMode, String responseUrl, String signatureStampImagePath, int apiServerTime,
			int pageNumberToInsertSignatureStamp, String nameToShowOnSignatureStamp, String locationToShowOnSignatureStamp, 	
			String reasonForSign,int l_xCoOrdinates, int l_yCoOrdinates, int l_signatureWidth, 
			int l_signatureHeight, String pdf_Password,
		 	String txn, String respSignatureType) throws Exception {
		
		// The request is built without any certificate, so no .p12 parameters are taken, and
		// respSignatureType is passed through to the service. The resulting xml can be given to
		// signRequestXmlUsingPrivateCertificate as its unsignedReqXml, and errors come back as a
		// prefixed string.
		System.out.println("["+EsignCommonFuntion.generateTimeStampForLog() +"] :calling generateUnsignedEsignRequestXml() method");
		System.out.println("pdfServerPath:"+pdfServerPath+"\n Signature stamp image path:"+signatureStampImagePath+" \n server time:"+apiServerTime);	
					    
			    String unsignedReqXml = new String();
			    EsignServiceForUnsignedReqXml esignServiceXml = null;
			    esignServiceXml = new EsignServiceForUnsignedReqXml();
				try {
					
					unsignedReqXml = esignServiceXml.getUnsignedRequestXml(eKycIdOrPre, pdfServerPath, aspID,
									 authMode, responseUrl, signatureStampImagePath, apiServerTime,
									 pageNumberToInsertSignatureStamp, nameToShowOnSignatureStamp,locationToShowOnSignatureStamp, 	
									 reasonForSign, l_xCoOrdinates, l_yCoOrdinates, l_signatureWidth, 
							         l_signatureHeight, pdf_Password, txn, respSignatureType);
					
					System.out.println("["+EsignCommonFuntion.generateTimeStampForLog() +"] :Request xml generated successfully.");
					return unsignedReqXml;
					
				} catch (Exception e) {
					e.printStackTrace();
					return "Error occure because of :" + e.getMessage();
				}
		
	}

	/**
	 * 
	 * Method to sign the unsigned request xml using private certificate .p12 
	 * @param unsignedReqXml
	 * @param p12CertiPath
	 * @param p12CertiPwd
	 * @param alias
	 * @return signedReqXmlData
	 */
	public String signRequestXmlUsingPrivateCertificate(String unsignedReqXml, String p12CertiPath, String p12CertiPwd, String alias) {
		
		// Signs xml produced by generateUnsignedEsignRequestXml through getSignInReqXmlUsingP12,
		// using the .p12 path, password and alias. The generate step reports errors as strings, so
		// check its result for the 'Error occure because of :' prefix before passing it in here.
		System.out.println("["+EsignCommonFuntion.generateTimeStampForLog() +"] :Inside EsignApplication class signRequestXmlUsingPrivateCertificate() method Begins");
		
		String signedEsignRequestXml = new String();
		EsignServiceForUnsignedReqXml esignServiceXml = null;
		
		// The full unsigned request xml is written to standard output before signing.
		System.out.println("Unsigned request:"+unsignedReqXml);
		
		/* Calling getSignInReqXmlUsingP12 method for sign with the help of .p12 certificate*/
		try {
			esignServiceXml = new EsignServiceForUnsignedReqXml();
			signedEsignRequestXml = esignServiceXml.getSignInReqXmlUsingP12(unsignedReqXml, p12CertiPath, p12CertiPwd, alias);
			
			System.out.println("["+EsignCommonFuntion.generateTimeStampForLog() +"] :Request xml signed successfully.");
			return signedEsignRequestXml;
			
		} catch (Exception e) {
			e.printStackTrace();
			return "Error occure because of :" + e.getMessage();
		}
	}

	/**
	 * 
	 * Method to generate E-sign request xml using Hash document
	 * @param eKycIdOrPre
	 * @param hashDocFinger
	 * @param aspID
	 * @param authMode
	 * @param responseUrl
	 * @param p12CertiPath
	 * @param p12CertiPwd
	 * @param alias
	 * @param txn
	 * @param respSignatureType 
	 * @return eSignRequestXmlData
	 */
	public String generateEsignRequestXmlUsingHash 
	(String eKycIdOrPre, String hashDocFinger, String aspID,
			String authMode, String responseUrl, String p12CertiPath, 
			String p12CertiPwd, String alias, String txn, String respSignatureType) {
		
		// No pdf is read here: the document is represented only by hashDocFinger. The service
		// receives the .p12 path, password and alias in the same call, so no separate signing call
		// is made from this class, and any exception becomes a prefixed error string.
		System.out.println("["+EsignCommonFuntion.generateTimeStampForLog() +"] :In EsignApplication generateEsignRequestXmlUsingHash() method Begins..");
		String signedRequestUsingHash = new String();
				EsignServiceForHashReqXml esignServiceForHashReqXml = null;
				try {
					esignServiceForHashReqXml = new EsignServiceForHashReqXml();				
					signedRequestUsingHash =esignServiceForHashReqXml.geteSignRequestXmlUsingHash(eKycIdOrPre, hashDocFinger, aspID,
							 authMode, responseUrl, p12CertiPath,
							 p12CertiPwd, alias, txn,respSignatureType);
					
					System.out.println("["+EsignCommonFuntion.generateTimeStampForLog() +"] :Using hash request xml generated successfully.");
					
					return signedRequestUsingHash;
					
				} catch (Exception e) {
					e.printStackTrace();
					return "Error occure because of :" + e.getMessage();
				}				
	}
}
