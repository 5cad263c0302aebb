/*
 * Parses a bank response packet by text replacement rather than an XML parser. getXML drops
 * everything up to the first "?>", then treats any text containing "ErrorCode" as an error packet
 * with a code and message. Any other text is read as a success packet with transName, Plain and
 * Signature, and getXML throws when the pieces don't number as expected.
 */
package com.brinofen.spdb.component;

public class SPDBResolveXML {

	private static String errorMsg = "ErrorCode";

	public static SPDBObjectTool getXML(String xml) throws Exception {
		SPDBObjectTool objectTool = new SPDBObjectTool();
		// With no "?>" in the text, proxmls has one element and the next line throws
		// ArrayIndexOutOfBoundsException.
		String[] proxmls = xml.split("\\?>");
		xml = proxmls[1];
		if (xml.indexOf(errorMsg) != -1) {
			// 处理错误返回数据
			xml = xml.replaceAll("<packet><ErrorCode>", "");
			xml = xml.replaceAll("</ErrorCode></packet>", "");
			// The boundary between code and message becomes "&", so the split must give exactly
			// two pieces; a packet without ErrorMsg, or an "&" inside the text, throws.
			xml = xml.replaceAll("</ErrorCode><ErrorMsg>", "&");
			xml = xml.replaceAll("</ErrorMsg></packet>", "");
			String[] xmls = xml.split("&");
			if (xmls.length != 2) {
				throw new Exception("银行返回数据解析失败！");
			}
			objectTool.setResult("FAILURE");
			objectTool.setReturnCode(xmls[0].trim());
			objectTool.setReturnMsg(xmls[1].trim());
		} else {
			// 处理正确返回数据
			xml = xml.replaceAll("<packet><transName>", "");
			// For example,
			// "<packet><transName>DPER</transName><Plain>A=1</Plain><Signature>ab</Signature></packet>"
			// becomes "DPER&A=1&ab", which splits into the three expected pieces.
			xml = xml.replaceAll("</transName><Plain>", "&");
			xml = xml.replaceAll("</Plain><Signature>", "&");
			xml = xml.replaceAll("</Signature></packet>", "");
			String[] xmls = xml.split("&");
			if (xmls.length != 3) {
				throw new Exception("银行返回数据解析失败！");
			}
			objectTool.setResult("SUCCESS");
			objectTool.setTransName(xmls[0].trim());
			objectTool.setPlain(xmls[1].trim());
			objectTool.setSignature(xmls[2].trim());
		}

		return objectTool;
	}

	public static void main(String[] args) throws Exception {
		// Parses a sample packet whose prolog is just "<?>" and discards the result.
		String cml = "<?><packet><transName>DPER</transName><Plain>TranAbbr=IPER|AcqSsn=000001325540|MercDtTm=20100813160805|TermSsn=000000000088|RespCode=00|TermCode=00000000|MercCode=660508120000101|TranAmt=1.10|SettDate=20100816</Plain><Signature>36c754f768dbf2636534a8d639dc859ddeec1222a3fd7946594b95bf59a6d8d366f86637c648b02677fd6177c7da9f24686bd47fa9e969c8b626baaa26865b6ed383e5c01a7877fea0ab721191586fa3f1e9462449c6d8a21a3648477addcbec85c0f706459e81eef262a4f836db5ac10dcf1f388546e86ab613b4efb04e2a27</Signature></packet>";
		SPDBResolveXML.getXML(cml);
	}
}
