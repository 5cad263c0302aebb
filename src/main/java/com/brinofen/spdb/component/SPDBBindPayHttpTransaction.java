/*
 * Sends a bind-payment request to the bank gateway and copies the bank's answer into the current
 * message body. execute reads five arguments, wraps transName, Plain and Signature in a GBK XML
 * packet, and posts it over plain HTTP or client-certificate HTTPS. A status 200 response goes to
 * SPDBResolveXML.getXML. A success packet has its fields stored, its signature checked with
 * MerchantSignVerify and its Plain split into body fields. execute returns 0 only when that check
 * passes and -1 in every other case, and test repeats the exchange with fixed values, printing
 * instead of writing to a message.
 */
package com.brinofen.spdb.component;

import com.csii.payment.client.core.MerchantSignVerify;
import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.bank.util.AuthSSLProtocolSocketFactory;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class SPDBBindPayHttpTransaction {

	/**
	 * Argument names read by execute; the CACert value is a file path that is turned into a
	 * "file:" URL and passed twice to AuthSSLProtocolSocketFactory.
	 */
	public static String PARAMS_CACERT = "CACert";

	public static String PARAMS_TRANSNAME = "transName";

	public static String PARAMS_PLAIN = "Plain";

	public static String PARAMS_SIGNATURE = "Signature";

	public static String PARAMS_HTTPURL = "HttpUrl";

	/**
	 * Result codes: 0 is returned only after a SUCCESS packet whose signature verifies, and -1
	 * covers bank errors, non-200 status, failed verification and exceptions.
	 */
	public static int RETURNCODE_SUCCESS_0 = 0;

	public static int RETURNCODE_FAILURE_N1 = -1;

	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger("KT_SPDB.trc");
		HiETF rootEtf = msg.getETFBody();

		// All five arguments are fetched before any network work starts.
		String caCert = HiArgUtils.getStringNotNull(args, PARAMS_CACERT);
		String transName = HiArgUtils.getStringNotNull(args, PARAMS_TRANSNAME);
		String plain = HiArgUtils.getStringNotNull(args, PARAMS_PLAIN);
		String signature = HiArgUtils.getStringNotNull(args, PARAMS_SIGNATURE);
		String httpUrl = HiArgUtils.getStringNotNull(args, PARAMS_HTTPURL);

		// Values are inserted as given, without escaping, so they must not contain markup
		// characters; the declared GBK encoding matches the charset used for the body below.
		String sendXmlData = "<?xml version='1.0' encoding='GBK'?><packet><transName>"
				+ transName
				+ "</transName>"
				+ "<Plain>"
				+ plain
				+ "</Plain>"
				+ "<Signature>"
				+ signature
				+ "</Signature>" + "</packet>";
		if (log.isInfoEnabled())
			log.info("Request_DATA===>:" + sendXmlData);

		try {
			HttpClient httpClient = new HttpClient();
			PostMethod postMethod = new PostMethod(httpUrl);
			// Only URLs starting with "https", in any case, get the certificate socket factory;
			// other URLs use the client's defaults.
			if (httpUrl.toLowerCase().startsWith("https")) {
				if (log.isInfoEnabled())
					log.info("Https请求类型,设置SSL证书:");

				URL url = new URL(httpUrl);
				String host = url.getHost();
				int port = url.getPort();
				if (port <= 0)
					port = 443;
				SecureProtocolSocketFactory socketFactory = new AuthSSLProtocolSocketFactory(
						new URL("file:" + caCert), null, new URL("file:"
								+ caCert), null);
				Protocol authhttps = new Protocol("https", socketFactory, port);
				// Protocol.registerProtocol replaces the JVM-wide "https" handler, so later
				// HttpClient instances in the process also use this factory and port until another
				// registration.
				Protocol.registerProtocol("https", authhttps);
				System.setProperty("apache.commons.httpclient.cookiespec",
						"compatibility");
				// Binding the host configuration to authhttps makes this client use the new
				// protocol object directly.
				httpClient.getHostConfiguration().setHost(host, port, authhttps);
			}

			// A null content type with charset "GBK" makes the body bytes GBK-encoded, as the
			// packet header declares.
			postMethod.setRequestEntity(new StringRequestEntity(sendXmlData, null, "GBK"));
			int statusCode = httpClient.executeMethod(postMethod);

			// Any status other than 200 falls through to -1 without reading the body.
			if (statusCode == 200) {
				String responseXml = postMethod.getResponseBodyAsString();
				if (log.isInfoEnabled())
					log.info("Return_Data===>:" + responseXml);
				// A packet that getXML cannot split throws, which the catch below turns into -1.
				SPDBObjectTool objTool = SPDBResolveXML.getXML(responseXml);
				if (log.isInfoEnabled())
					log.info("Return_Data_Parse_success");
				if (objTool != null) {
					// Bank error packet: the code, message and "FAILURE" result are copied into
					// the body so later steps can report them.
					if (!"SUCCESS".equals(objTool.getResult())) {
						rootEtf.setChildValue("ReturnCode", objTool
								.getReturnCode());
						rootEtf.setChildValue("ReturnMsg", objTool
								.getReturnMsg());
						rootEtf.setChildValue("Result", objTool.getResult());
						if (log.isInfoEnabled())
							log.info("本次交易失败！银行错误返回码："
									+ objTool.getReturnCode() + "银行错误返回信息："
									+ objTool.getReturnMsg());
						return RETURNCODE_FAILURE_N1;
					} else {
						// 处理返回码
						rootEtf.setChildValue("Result", objTool.getResult());
						rootEtf
								.setChildValue("TransName", objTool
										.getTransName());
						rootEtf.setChildValue("Plain", objTool.getPlain());
						rootEtf
								.setChildValue("Signature", objTool
										.getSignature());
						if (log.isInfoEnabled())
							log.info("VerifyPayGate_Start...........");
						// The verification result is held until the Plain fields are copied, so
						// the body receives them even when verification fails and -1 is returned.
						boolean retVerify = MerchantSignVerify
								.merchantVerifyPayGate_ABA(objTool
										.getSignature(), objTool.getPlain());

						// Plain is split on "|", and empty or blank segments are skipped.
						String[] sentences = objTool.getPlain().split("\\|");
						for (int iCount = 0; iCount < sentences.length; iCount++) {
							String sentence = sentences[iCount];
							if (sentence == null
									|| sentence.trim().equals("")) {
								continue;
							}
							// The limit of 2 splits only on the first "=", so "MercUrl=a=b" stores
							// "a=b", while a segment with no "=", such as "Remark1", stores an
							// empty value.
							String[] keyValues = sentence.split("\\=", 2);
							String key = keyValues[0];
							String value;
							if (keyValues.length < 2) {
								value = "";
							} else {
								value = keyValues[1];
							}
							if (log.isInfoEnabled())
								log.info("分解KEY:" + key + " 分解VALUE:" + value);
							// Keys come straight from the bank's text, so a key equal to a field
							// set above replaces that field.
							rootEtf.setChildValue(key, value);
						}
						if (retVerify) {
							return RETURNCODE_SUCCESS_0;
						}
					}
				}
			}
		} catch (Exception ex) {
			// Bad URLs, keystore problems, I/O errors and parse errors all end here and give -1.
			ex.printStackTrace();
			if (log.isErrorEnabled())
				log.error("Http请求浦发交易失败:", ex);
		}

		return RETURNCODE_FAILURE_N1;
	}

	public static void main(String[] args) {
		test();
	}

	/**
	 * Repeats execute's exchange with fixed values, printing each step; it writes nothing to a
	 * message and returns the same codes.
	 */
	public static int test() {
		String caCert = "C://spdbmerchant.jks";
		String transName = "DPER";
		String plain = "TranAbbr=DPER|Merc_id=1000311000000077142|MercDtTm=20100920114050|TermSsn=092088003401|OAcqSsn=|OSttDate=|MercCode=660508120000101|TermCode=00000000|TranAmt=1.00|Remark1=|Remark2=|MercUrl= http://192.168.1.234:31021/bkg/OBKGPUB1/4410006.dow";
		String signature = "9145cca8bcfa66d6f45863098c0a0a369f598568a463550eaf4201c0f4b7816ce8d5d9f31ebc415728cc42371c0dc9c5a3f951a8e50bd5f64bd692e646e50e953dabe2ed2a295338d21e7a505e4beca6c7bb4a07647bd8501e433a1ddd83d6986d69fed6b553fec78eef1e80b637616244cd43eef2f4d9d8b5031ae0956ec23b";
		String httpUrl = "http://203.0.113.32/payment/paygate";
		String str = "<?xml version=\"1.0\" encoding=\"GBK\"?><packet><transName>"
				+ transName
				+ "</transName>"
				+ "<Plain>"
				+ plain
				+ "</Plain>"
				+ "<Signature>"
				+ signature
				+ "</Signature>"
				+ "</packet>";

		System.out.println("STR:" + str);

		try {
			HttpClient httpClient = new HttpClient();
			PostMethod postMethod = new PostMethod(httpUrl);

			if (httpUrl.toLowerCase().startsWith("https")) {

				URL url = new URL(httpUrl);
				String host = url.getHost();
				int port = url.getPort();
				if (port <= 0)
					port = 443;

				SecureProtocolSocketFactory socketFactory = new AuthSSLProtocolSocketFactory(
						new URL("file:" + caCert), null, new URL("file:"
								+ caCert), null);
				Protocol authhttps = new Protocol("https", socketFactory, port);
				Protocol.registerProtocol("https", authhttps);
				System.setProperty("apache.commons.httpclient.cookiespec",
						"compatibility");
				httpClient.getHostConfiguration().setHost(host, port, authhttps);

			}

			// The one-argument constructor leaves content type and charset to the library defaults
			// instead of GBK.
			postMethod.setRequestEntity(new StringRequestEntity(str));
			int statusCode = httpClient.executeMethod(postMethod);

			if (statusCode == 200) {
				String responseXml = postMethod.getResponseBodyAsString();
				System.out.println("responseXml:" + responseXml);
				SPDBObjectTool objTool = SPDBResolveXML.getXML(responseXml);
				if (objTool != null) {
					if (!"SUCCESS".equals(objTool.getResult())) {
						System.out.println("交易失败！");
						System.out.println("ReturnCode:"
								+ objTool.getReturnCode());
						System.out.println("ReturnMsg:"
								+ objTool.getReturnMsg());
						System.out.println("Result:" + objTool.getResult());
						return RETURNCODE_FAILURE_N1;
					} else {
						// 处理返回码
						System.out.println("返回明文：" + objTool.getPlain());
						System.out.println("返回密文：" + objTool.getSignature());
						boolean retVerify = MerchantSignVerify
								.merchantVerifyPayGate_ABA(objTool
										.getSignature(), objTool.getPlain());
						System.out.println("验签结果：" + retVerify);
						if (retVerify) {
							System.out.println("交易成功！");
							return RETURNCODE_SUCCESS_0;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return RETURNCODE_FAILURE_N1;
	}
}
