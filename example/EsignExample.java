import com.ixrotia.esign.preverifiedNo.controller.EsignApplication;

import esp.EspStandIn;

/**
 * The README's example: signs a pdf as an ASP's back end does, with the ESP stand-in in place of
 * the ESP. Arguments, all optional: pdf, tick image, output pdf, .p12, its password, alias.
 */
public class EsignExample {

	public static void main(String[] args) throws Exception {
		String[] defaults = { "example/sample.pdf", "src/test/resources/tick.png", "target/sample_signed.pdf",
				"src/test/resources/test.p12", "changeit", "esign" };
		// Given arguments overwrite the defaults from the front, and any beyond six are dropped;
		// two arguments, for instance, replace only the pdf and the tick image.
		System.arraycopy(args, 0, defaults, 0, Math.min(args.length, defaults.length));
		String pdf = defaults[0], tick = defaults[1], output = defaults[2], p12 = defaults[3], pwd = defaults[4], alias = defaults[5];
		EsignApplication application = new EsignApplication();

		String request = application.getEsignRequestXml("", pdf, "ASP-EXAMPLE", "1", "https://asp.example/response", p12, pwd,
				tick, 0, alias, 1, "Asha Rao", "Pune", "Loan agreement", 50, 50, 220, 60, null, "txn-example-1");
		System.out.println("Request xml:\n" + request);
		String response = EspStandIn.sign(request, p12, pwd, alias);
		System.out.println("ESP response:\n" + response);
		System.out.println("getSignOnDocument: " + application.getSignOnDocument(response, pdf, tick, 0, 1, "Asha Rao", "Pune",
				"Loan agreement", 50, 50, 220, 60, null, output) + " -> " + output);

		String unsigned = application.generateUnsignedEsignRequestXml("", pdf, "ASP-EXAMPLE", "1", "https://asp.example/response",
				tick, 0, 1, "Asha Rao", "Pune", "Loan agreement", 50, 50, 220, 60, null, "txn-example-2", "pkcs7");
		System.out.println("Unsigned request xml:\n" + unsigned);
		System.out.println("Signed with the .p12:\n" + application.signRequestXmlUsingPrivateCertificate(unsigned, p12, pwd, alias));
		System.out.println("Request xml for a hash:\n" + application.generateEsignRequestXmlUsingHash("",
				"9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08", "ASP-EXAMPLE", "1",
				"https://asp.example/response", p12, pwd, alias, "txn-example-3", "pkcs7"));
	}
}
