/*
 * Runs the components that talk to the pay gateway over http and https, SPDBBindPayHttpTransaction
 * and SPDBGetChkFile, with the merchant signing through MerchantSignVerify and the gateway's
 * replies checked by SPDBVerifySignature. The servers start once for the whole class, so whatever
 * they keep carries from one test to the next whatever order JUnit runs them in. The
 * reconciliation test therefore pays with merchant codes no other test uses, which keeps its
 * expected count of two lines independent of the other tests.
 */
package com.brinofen.spdb.component;

import static com.brinofen.spdb.component.Jobs.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.csii.payment.client.core.MerchantSignVerify;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Bank;
import standin.Keys;

public class PayGatewayTest {

	/**
	 * Passed to the components as CACert for their https calls.
	 */
	private static final String CACERT = new File(Keys.dir(), "cacert.jks").getAbsolutePath();

	private static HttpServer[] bank;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startBank() throws Exception {
		bank = Bank.start(0, 0, 0, 0);
	}

	@AfterClass
	public static void stopBank() {
		for (HttpServer server : bank) {
			server.stop(0);
		}
	}

	private static String url(String scheme, int server) {
		// Index 0 is the http gateway and 1 the https gateway; the servers answer on context "/",
		// so any path reaches them, /payment/main included.
		return scheme + "://127.0.0.1:" + bank[server].getAddress().getPort() + "/payment/main";
	}

	/**
	 * The plain is signed with signedAmount but sent with sentAmount, so two different amounts
	 * make the signature fail on purpose. For example, signed "1.00" and sent "9.00" gives the
	 * gateway TranAmt=9.00 under a signature over TranAmt=1.00. A new context is used for each
	 * payment, and its body is returned.
	 */
	private static HiETF pay(String url, String mercCode, String signedAmount, String sentAmount, int expected) throws Exception {
		String plain = "TranAbbr=DPER|MercDtTm=20260801120000|TermSsn=000000000007|MercCode=" + mercCode + "|TermCode=00000000|TranAmt=";
		HiMessageContext ctx = new HiMessageContext(new HiMessage());
		HiATLParam args = args("CACert", CACERT, "transName", "DPER", "Plain", plain + sentAmount, "HttpUrl", url,
				"Signature", MerchantSignVerify.merchantSignData_ABA(plain + signedAmount));
		assertEquals(expected, new SPDBBindPayHttpTransaction().execute(args, ctx));
		return ctx.getCurrentMsg().getETFBody();
	}

	@Test
	public void bindPayIsAnsweredOverHttpAndHttps() throws Exception {
		for (String url : new String[] { url("http", 0), url("https", 1) }) {
			HiETF etf = pay(url, "660508120000101", "1.00", "1.00", 0);
			// AcqSsn is whatever the gateway assigned, so it is read back from the reply; SettDate
			// is expected to be today's date.
			assertEquals("TranAbbr=IPER|AcqSsn=" + etf.get("AcqSsn") + "|MercDtTm=20260801120000|TermSsn=000000000007"
					+ "|RespCode=00|TermCode=00000000|MercCode=660508120000101|TranAmt=1.00|SettDate="
					+ new SimpleDateFormat("yyyyMMdd").format(new Date()), etf.get("Plain"));
			HiMessageContext ctx = new HiMessageContext(new HiMessage());
			// The reply must verify with the gateway key, on a new context so the check does not
			// depend on the payment's body.
			assertEquals(0, new SPDBVerifySignature().execute(args("Plain", etf.get("Plain"), "Signature", etf.get("Signature")), ctx));
		}
	}

	@Test
	public void bindPayFailsWithTheGatewayErrorForAChangedPlain() throws Exception {
		HiETF etf = pay(url("http", 0), "660508120000101", "1.00", "9.00", -1);
		// The gateway's error packet shows up as Result, ReturnCode and ReturnMsg, the fields an
		// error parse fills.
		assertEquals("FAILURE", etf.get("Result"));
		assertEquals("EGW0001", etf.get("ReturnCode"));
		assertEquals("signature does not verify", etf.get("ReturnMsg"));
	}

	@Test
	public void getChkFileWritesThePaymentsOfTheMerchantAndFailsWithNoFileForABadSignature() throws Exception {
		pay(url("http", 0), "660508120000202", "1.00", "1.00", 0);
		pay(url("http", 0), "660508120000202", "2.00", "2.00", 0);
		pay(url("http", 0), "660508120000303", "3.00", "3.00", 0);
		// OSttDate is today because the payments above get today as their SettDate.
		String plain = "MercCode=660508120000202|OSttDate=" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "|SetFType=1";
		File file = new File(folder.getRoot(), "SPDB.DAT");
		HiATLParam args = args("CACert", CACERT, "transName", "IDFR", "Plain", plain, "HttpUrl", url("https", 1),
				"FilePath", file.getPath(), "TranAbbr", "IPER", "Signature", MerchantSignVerify.merchantSignData_ABA(plain));
		assertEquals(0, new SPDBGetChkFile().execute(args, new HiMessageContext(new HiMessage())));
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(2, lines.size());
		// The file holds one line per payment of merchant 202, so merchant 303's payment is left
		// out; the second line is the 2.00 payment and starts with the TranAbbr argument.
		assertTrue(lines.get(1), lines.get(1).matches("IPER\\|\\d{12}\\|.*\\|660508120000202\\|2\\.00\\|\\d{8}"));
		file.delete();
		// Signing plain + "|" gives a signature over different text, so the gateway refuses the
		// request, the call returns -1, and no file is written.
		args.put("Signature", MerchantSignVerify.merchantSignData_ABA(plain + "|"));
		assertEquals(-1, new SPDBGetChkFile().execute(args, new HiMessageContext(new HiMessage())));
		assertFalse(file.exists());
	}
}
