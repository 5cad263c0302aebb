/*
 * Runs the merchant-side components that need no server: signing a plain of name=value pairs,
 * verifying and splitting the gateway's plains into ETF fields, parsing gateway XML packets with
 * SPDBResolveXML, and breaking a reconciliation text into lines. Each test uses the context
 * created with the test object, and the components leave their results in its ETF body; keys come
 * from standin.Keys.
 */
package com.brinofen.spdb.component;

import static com.brinofen.spdb.component.Jobs.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Keys;

public class MerchantJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final HiMessageContext ctx = new HiMessageContext(new HiMessage());

	private final HiETF etf = ctx.getCurrentMsg().getETFBody();

	@Test
	public void signatureSignsThePlainOfNamesAndValues() throws Exception {
		// Names and values are split on '|' and joined as name=value pairs; the empty last value
		// gives "Remark1=". SignatureETF names the body field that receives the hex signature,
		// which is checked over the GBK bytes with the merchant key.
		assertEquals(0, new SPDBSignature().execute(args("names", "TranAbbr|MercCode|TranAmt|Remark1",
				"values", "DPER|660508120000101|1.00|", "SignatureETF", "Signature"), ctx));
		assertTrue(Keys.verify(Keys.MERCHANT, "TranAbbr=DPER|MercCode=660508120000101|TranAmt=1.00|Remark1="
				.getBytes("GBK"), Keys.fromHex(etf.get("Signature"))));
	}

	@Test
	public void signatureFailsWhenEveryNameIsBlank() throws Exception {
		// When every name is blank the component returns -1 and writes no signature field.
		assertEquals(-1, new SPDBSignature().execute(args("names", " | ", "values", "a|b", "SignatureETF", "Signature"), ctx));
		assertNull(etf.get("Signature"));
	}

	@Test
	public void verifySignatureCopiesTheFieldsAndAcceptsOnlyThePayGatewaySignature() throws Exception {
		String plain = "TranAbbr=IPER|AcqSsn=000000000001|Remark1=";
		String signature = Keys.toHex(Keys.sign(Keys.PAYGATE, plain.getBytes("GBK")));
		// The plain is signed with the gateway key, which is the only key SPDBVerifySignature
		// accepts; an empty value such as Remark1 is stored as "" and not left null.
		assertEquals(0, new SPDBVerifySignature().execute(args("Plain", plain, "Signature", signature), ctx));
		assertEquals("IPER", etf.get("TranAbbr"));
		assertEquals("", etf.get("Remark1"));
		// Changing "01|" to "02|" breaks the signature, so the call returns -1, yet AcqSsn already
		// holds the changed value: the fields are copied into the body even when verification
		// fails.
		assertEquals(-1, new SPDBVerifySignature().execute(args("Plain", plain.replace("01|", "02|"), "Signature", signature), ctx));
		assertEquals("000000000002", etf.get("AcqSsn"));
	}

	@Test
	public void resolveURLSetsEachField() throws Exception {
		assertEquals(0, new SPDBResolveURL().execute(args("Plain", "TranAbbr=IPER|AcqSsn=1|Remark1="), ctx));
		// The body keeps insertion order, so toString lists the fields in the order they appear in
		// the plain.
		assertEquals("{TranAbbr=IPER, AcqSsn=1, Remark1=}", etf.toString());
	}

	@Test
	public void resolveXMLReadsReplyAndErrorPackets() throws Exception {
		SPDBObjectTool reply = SPDBResolveXML.getXML("<?xml version='1.0' encoding='GBK'?><packet><transName>DPER</transName>"
				+ "<Plain>TranAbbr=IPER|RespCode=00</Plain><Signature>ab12</Signature></packet>");
		assertEquals(Arrays.asList("SUCCESS", "DPER", "TranAbbr=IPER|RespCode=00", "ab12"),
				Arrays.asList(reply.getResult(), reply.getTransName(), reply.getPlain(), reply.getSignature()));
		SPDBObjectTool error = SPDBResolveXML.getXML("<?xml version='1.0' encoding='GBK'?><packet><ErrorCode>EGW0001</ErrorCode>"
				+ "<ErrorMsg>bad signature</ErrorMsg></packet>");
		assertEquals(Arrays.asList("FAILURE", "EGW0001", "bad signature"),
				Arrays.asList(error.getResult(), error.getReturnCode(), error.getReturnMsg()));
		// main is run with no arguments only to check that it completes without throwing.
		SPDBResolveXML.main(new String[0]);
	}

	@Test(expected = Exception.class)
	public void resolveXMLRefusesAMalformedPacket() throws Exception {
		// Unlike the reply above, this packet has no encoding declaration and neither Plain and
		// Signature nor ErrorCode; getXML must throw for it.
		SPDBResolveXML.getXML("<?xml version='1.0'?><packet><transName>DPER</transName></packet>");
	}

	@Test
	public void saveChkFileWritesLinesOfItemNumFieldsAndTheRest() throws Exception {
		File file = new File(folder.getRoot(), "chk.txt");
		// With itemNum 2, "1|a|2|b|3|" breaks after every second field into "1|a|" and "2|b|", and
		// the leftover "3|" becomes a shorter last line.
		assertEquals(0, new SPDBWDCSaveChkFile().execute(args("fileContent", "1|a|2|b|3|", "filePath", file.getPath(),
				"itemNum", "2", "separator", "124", "encoding", "UTF-8"), ctx));
		assertEquals(Arrays.asList("1|a|", "2|b|", "3|"), Files.readAllLines(file.toPath()));
	}
}
