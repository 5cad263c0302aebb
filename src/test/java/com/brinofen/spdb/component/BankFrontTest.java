/*
 * Runs the bank-front components against the local servers that Bank.start opens on free ports
 * before each test and stops after it. Every component reads its string arguments from a
 * HiATLParam and writes its results into the ETF body of the shared ctx, so the tests chain them:
 * signing puts SIGNMSG, sending puts RESCODE and RESMSG, and verifying reads a reply and puts
 * VERIFIEDMSG. Because the servers are new for each test, the front's serial counter and its kept
 * transactions start empty each time, which is why every test expects serial 000000000001 first.
 */
package com.brinofen.spdb.component;

import static com.brinofen.spdb.component.Jobs.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinofen.engine.invoke.load.HiDelegate;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Bank;

public class BankFrontTest {

	/**
	 * The packet head carries only the transCode, filled in by String.format: "1001" for an
	 * ordinary transaction, and "CHKFILE" to ask the front for the transactions it has accepted.
	 */
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"GBK\"?><packet><head><transCode>%s</transCode></head></packet>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Servers in the order Bank.start returns them: pay gateway over http (0), over https (1),
	 * signing service (2), bank front (3); port() indexes into this.
	 */
	private HttpServer[] bank;

	private final HiMessageContext ctx = new HiMessageContext(new HiMessage());

	/**
	 * Taken once at construction, so it reads the body of the message ctx held then; each
	 * component's output is checked through it.
	 */
	private final HiETF etf = ctx.getCurrentMsg().getETFBody();

	@Before
	public void startBank() throws Exception {
		bank = Bank.start(0, 0, 0, 0);
	}

	@After
	public void stopBank() {
		for (HttpServer server : bank) {
			server.stop(0);
		}
	}

	/**
	 * Component arguments are all strings, so the port is turned into text.
	 */
	private String port(int server) {
		return "" + bank[server].getAddress().getPort();
	}

	/**
	 * Jobs.args pairs the strings in order, so an odd count of namesAndValues throws
	 * ArrayIndexOutOfBoundsException; the signing port goes to server 2 and the send port to the
	 * front, server 3.
	 */
	private HiATLParam bisafe(String... namesAndValues) {
		HiATLParam args = args(namesAndValues);
		args.put("bisafeIp", "127.0.0.1");
		args.put("bisafeSignPort", port(2));
		args.put("bisafeSendPort", port(3));
		return args;
	}

	/**
	 * The signed result, as the first test checks, is a whole
	 * <body><signature>Base64</signature></body> fragment, so it can be passed straight to send()
	 * as msgBody.
	 */
	private String sign(String message) throws Exception {
		assertEquals(0, new SPDBWDCSignature().execute(bisafe("message", message), ctx));
		return etf.get("SIGNMSG");
	}

	/**
	 * Extra name/value pairs such as logFile reach the component through bisafe; the return value
	 * is the front's return code, not the component's status, which must be 0.
	 */
	private String send(String body, String... more) throws Exception {
		HiATLParam args = bisafe(more);
		args.put("msgHead", String.format(HEAD, "1001"));
		args.put("msgBody", body);
		assertEquals(0, new SPDBWDCSend2Bank().execute(args, ctx));
		return etf.get("RESCODE");
	}

	/** The text with one Base64 character in its middle changed. */
	private static String altered(String signed) {
		// For a 10-character text the middle is index 5; that character becomes 'A', or 'B' if it
		// already was 'A', so the result differs from the input in exactly that one place and
		// stays within the Base64 alphabet; an empty text throws on charAt.
		int middle = signed.length() / 2;
		return signed.substring(0, middle) + (signed.charAt(middle) == 'A' ? 'B' : 'A') + signed.substring(middle + 1);
	}

	@Test
	public void signatureGivesEachMessageItsOwnSignedBody() throws Exception {
		String first = sign("acctNo=1;amount=1.00");
		assertTrue(first, first.matches("<body><signature>[A-Za-z0-9+/=]+</signature></body>"));
		assertNotEquals(first, sign("acctNo=2;amount=1.00"));
	}

	@Test
	public void send2BankAndVerifyGiveBackTheBanksReplyMessage() throws Exception {
		File log = folder.newFile();
		// The front prefixes "serialNo=...|" to the merchant's message and signs that with the
		// gateway key; SPDBWDCVerify opens it back into plain text as VERIFIEDMSG.
		assertEquals("AAAAAAA", send(sign("acctNo=1;amount=1.00"), "logFile", log.getPath()));
		assertEquals(0, new SPDBWDCVerify().execute(bisafe("message", etf.get("RESMSG")), ctx));
		assertEquals("serialNo=000000000001|acctNo=1;amount=1.00", etf.get("VERIFIEDMSG"));
		assertEquals(2, Files.readAllLines(log.toPath()).size());
		// Chinese characters check that the message bytes pass unchanged through signing, the
		// front and verification; the serial is 2 because the front keeps counting within one
		// test.
		send(sign("acctNo=2;name=张三"));
		assertEquals(0, new SPDBWDCVerify().execute(bisafe("message", etf.get("RESMSG")), ctx));
		assertEquals("serialNo=000000000002|acctNo=2;name=张三", etf.get("VERIFIEDMSG"));
	}

	@Test
	public void send2BankGivesTheFrontsErrorForAnAlteredSignature() throws Exception {
		// The front cannot open the altered signature with the merchant key and answers ESG0001;
		// send() still asserts a status of 0, so the component reports the front's refusal only
		// through RESCODE and RESMSG.
		assertEquals("ESG0001", send(altered(sign("acctNo=1;amount=1.00"))));
		assertEquals("the merchant signature does not verify", etf.get("RESMSG"));
	}

	@Test(expected = HiException.class)
	public void verifyThrowsOnAnAlteredSignature() throws Exception {
		send(sign("acctNo=1;amount=1.00"));
		// Unlike the front, SPDBWDCVerify throws HiException for a reply that does not verify,
		// rather than returning a status.
		new SPDBWDCVerify().execute(bisafe("message", altered(etf.get("RESMSG"))), ctx);
	}

	@Test
	public void getChkFileGivesTheAcceptedTransactionsForSaveChkFile() throws Exception {
		send(sign("acctNo=1;amount=1.00"));
		send(sign("acctNo=2;amount=2.00"));
		// The front gives back every transaction it has accepted whatever date is signed here,
		// with endFlag 1; the two sends above make two transactions.
		assertEquals(0, new SPDBWDCGetChkFile().execute(bisafe("msgHead", String.format(HEAD, "CHKFILE"),
				"msgBody", sign("20260801")), ctx));
		assertEquals("AAAAAAA", etf.get("RET_DODE"));
		assertEquals("1", etf.get("END_FLAG"));
		File file = new File(folder.getRoot(), "chk.txt");
		// The front writes each transaction as four '|'-terminated fields (serialNo, date,
		// transCode, Base64 message), so itemNum 4 puts one transaction on each line of the saved
		// file.
		assertEquals(0, new SPDBWDCSaveChkFile().execute(args("fileContent", etf.get("FILE_CONTENT"),
				"filePath", file.getPath(), "itemNum", "4"), ctx));
		List<String> lines = Files.readAllLines(file.toPath(), Charset.forName("GB2312"));
		assertEquals(2, lines.size());
		assertTrue(lines.get(1), lines.get(1).matches("000000000002\\|\\d{8}\\|1001\\|[A-Za-z0-9+/=]+\\|"));
	}

	private HiATLParam bisafeHttp(String formatName) throws Exception {
		// HiMessageContext keys this as "CONFIGDECLARE.BatFormat"; each format fills its empty
		// leaf elements from body values of the same name, so transCode set here ends up in the
		// sent head.
		ctx.setProperty("CONFIGDECLARE", "BatFormat", new HiDelegate(new File("src/main/resources/SPDBBatFormat.xml")));
		etf.setChildValue("transCode", "1001");
		return args("fomatName", formatName, "httpTransURL", "127.0.0.1", "httpTransPort", port(3),
				"reqBody", sign("acctNo=1;amount=1.00"));
	}

	@Test
	public void bisafeHttpTransactionSendsTheHeadOfTheShippedFormat() throws Exception {
		File log = folder.newFile();
		HiATLParam args = bisafeHttp("SPDB_HEAD");
		args.put("logFile", log.getPath());
		// The logged request must contain the head built from the SPDB_HEAD format, with the
		// transCode taken from the body.
		assertEquals(0, new SpdbBisafeHttpTransaction().execute(args, ctx));
		assertEquals("AAAAAAA", etf.get("SpdbReturnCode"));
		assertEquals(0, new SPDBWDCVerify().execute(bisafe("message", etf.get("SpdbReturnInfo")), ctx));
		assertEquals("serialNo=000000000001|acctNo=1;amount=1.00", etf.get("VERIFIEDMSG"));
		String logged = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(logged, logged.contains("<packet><head><transCode>1001</transCode></head><body><signature>"));
		assertTrue(logged, logged.contains("<returnCode>AAAAAAA</returnCode>"));
		args.put("reqBody", altered(args.get("reqBody")));
		// An altered signature still gives status 0; the front's refusal shows only in
		// SpdbReturnCode and SpdbReturnInfo.
		assertEquals(0, new SpdbBisafeHttpTransaction().execute(args, ctx));
		assertEquals("ESG0001", etf.get("SpdbReturnCode"));
		assertEquals("the merchant signature does not verify", etf.get("SpdbReturnInfo"));
	}

	@Test
	public void bisafeHttpTransactionFailsForAnUnknownFormatOrAnUnreachableFront() throws Exception {
		HiATLParam args = bisafeHttp("NO_SUCH_HEAD");
		// A format name not found in SPDBBatFormat.xml makes the component return -1.
		assertEquals(-1, new SpdbBisafeHttpTransaction().execute(args, ctx));
		args.put("fomatName", "SPDB_HEAD");
		// With the front stopped the connection fails: -1 again, and since ctx is new for this
		// test no reply code was ever set.
		bank[3].stop(0);
		assertEquals(-1, new SpdbBisafeHttpTransaction().execute(args, ctx));
		assertNull(etf.get("SpdbReturnCode"));
	}
}
