// Stand-in for the eSign service provider (ESP), an outside server that can't be had here. It
// authenticates nobody: it signs a request's InputHash with the key of a test .p12 and answers
// an EsignResp xml, as the ESP does. Used by the tests and the README's example only.
package esp;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class EspStandIn {

	/**
	 * @return an EsignResp xml with status "1" whose DocSignature is a detached CMS SignedData
	 *         (PKCS7) over the request's InputHash, signed with the .p12 key under alias
	 */
	public static String sign(String requestXml, String p12Path, String p12Pwd, String alias) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document request = factory.newDocumentBuilder().parse(new InputSource(new StringReader(requestXml.trim())));
		// Only the presence of a Signature element is checked here; the stub never validates it
		// against the ASP's certificate, which the ESP does before signing.
		if (request.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").getLength() == 0) {
			throw new IllegalArgumentException("the request xml is not signed");
		}
		byte[] inputHash = HexFormat.of().parseHex(request.getElementsByTagName("InputHash").item(0).getTextContent().trim());
		String txn = request.getDocumentElement().getAttribute("txn");

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12Path)) {
			keyStore.load(in, p12Pwd.toCharArray());
		}
		X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
		// The content is the document itself, which the ESP never sees: its digest is the InputHash.
		DigestCalculatorProvider givenDigest = algorithm -> new DigestCalculator() {
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return algorithm;
			}
			public OutputStream getOutputStream() {
				return OutputStream.nullOutputStream();
			}
			public byte[] getDigest() {
				return inputHash;
			}
		};
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(givenDigest).build(
				new JcaContentSignerBuilder("SHA256withRSA").build((PrivateKey) keyStore.getKey(alias, p12Pwd.toCharArray())),
				new JcaX509CertificateHolder(certificate)));
		generator.addCertificates(new JcaCertStore(List.of(certificate)));
		byte[] pkcs7 = generator.generate(new CMSProcessableByteArray(new byte[0]), false).getEncoded();

		Base64.Encoder base64 = Base64.getEncoder();
		// status is always 1 here, with errCode and errMsg NA, whereas the ESP answers status 0
		// with an error code when signing fails.
		return "<EsignResp ver=\"2.1\" status=\"1\" ts=\"" + LocalDateTime.now().withNano(0) + "\" txn=\"" + txn
				+ "\" resCode=\"" + UUID.randomUUID() + "\" errCode=\"NA\" errMsg=\"NA\">"
				+ "<UserX509Certificate>" + base64.encodeToString(certificate.getEncoded()) + "</UserX509Certificate>"
				+ "<Signatures><DocSignature id=\"1\" sigHashAlgorithm=\"SHA256\" error=\"\">" + base64.encodeToString(pkcs7)
				+ "</DocSignature></Signatures></EsignResp>";
	}
}
