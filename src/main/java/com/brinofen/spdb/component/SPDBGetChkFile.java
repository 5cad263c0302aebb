/*
 * Downloads a reconciliation file from the bank and appends its matching lines to a local file.
 * execute reads seven arguments and posts transName, Plain and Signature as form fields over HTTP
 * or client-certificate HTTPS. On status 200 it passes the response stream to downloadFile.
 * downloadFile appends lines starting with tranAbbr, then throws if the response was empty or
 * looked like an error packet, or if the file's first ten lines still do. execute returns 0 only
 * when downloadFile completes and -1 otherwise, and main runs the same exchange with fixed values.
 */
package com.brinofen.spdb.component;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.bank.util.AuthSSLProtocolSocketFactory;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class SPDBGetChkFile {

	public static String PARAMS_CACERT = "CACert";

	public static String PARAMS_TRANSNAME = "transName";

	public static String PARAMS_PLAIN = "Plain";

	public static String PARAMS_SIGNATURE = "Signature";

	public static String PARAMS_HTTPURL = "HttpUrl";

	public static String PARAMS_FilePATH = "FilePath";

	public static String PARAMS_TRANABBR = "TranAbbr";

	public static int RETURNCODE_SUCCESS_0 = 0;

	public static int RETURNCODE_FAILURE_N1 = -1;

	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException {
		Logger log = HiLog.getLogger("SPDB_GETFILE.trc");

		String caCert = HiArgUtils.getStringNotNull(args, PARAMS_CACERT);
		String transName = HiArgUtils.getStringNotNull(args, PARAMS_TRANSNAME);
		String plain = HiArgUtils.getStringNotNull(args, PARAMS_PLAIN);
		String signature = HiArgUtils.getStringNotNull(args, PARAMS_SIGNATURE);
		String httpUrl = HiArgUtils.getStringNotNull(args, PARAMS_HTTPURL);
		String filePath = HiArgUtils.getStringNotNull(args, PARAMS_FilePATH);
		String tranAbbr = HiArgUtils.getStringNotNull(args, PARAMS_TRANABBR);
		// Every argument, including the signature, is logged at info level without the
		// isInfoEnabled check used elsewhere.
		log.info("CACert---->" + caCert);
		log.info("transName---->" + transName);
		log.info("Plain---->" + plain);
		log.info("Signature---->" + signature);
		log.info("HttpUrl---->" + httpUrl);
		log.info("FilePath---->" + filePath);
		log.info("TranAbbr---->" + tranAbbr);

		try {
			SecureProtocolSocketFactory sslSocketFactory = null;

			HttpClient httpClient = new HttpClient();
			PostMethod postMethod = new PostMethod(httpUrl);
			// Same HTTPS setup as the bind-pay transaction: a default port of 443 and a JVM-wide
			// registration of the "https" protocol.
			if (httpUrl.toLowerCase().startsWith("https")) {
				if (log.isInfoEnabled())
					log.info("Https请求类型,设置SSL证书");

				URL url = new URL(httpUrl);
				String host = url.getHost();
				int port = url.getPort();
				if (port <= 0)
					port = 443;

				sslSocketFactory = new AuthSSLProtocolSocketFactory(new URL(
						"file:" + caCert), null, new URL("file:" + caCert), null);
				Protocol authhttps = new Protocol("https", sslSocketFactory,
						port);
				Protocol.registerProtocol("https", authhttps);
				System.getProperties().setProperty(
						"apache.commons.httpclient.cookiespec", "compatibility");
				httpClient.getHostConfiguration().setHost(host, port, authhttps);
			}

			// The request goes out form-encoded as three name/value pairs, not as an XML packet.
			NameValuePair[] _data = { new NameValuePair(PARAMS_TRANSNAME,
					transName), new NameValuePair(PARAMS_PLAIN, plain),
					new NameValuePair(PARAMS_SIGNATURE, signature) };
			postMethod.setRequestBody(_data);
			int statusCode = httpClient.executeMethod(postMethod);

			// Exceptions thrown by downloadFile are caught below, so 0 means the file was written
			// and passed both checks.
			if (statusCode == 200) {
				InputStream inputStream = postMethod.getResponseBodyAsStream();
				// 对帐文件下载
				downloadFile(inputStream, filePath, tranAbbr, log);
				return RETURNCODE_SUCCESS_0;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (log.isErrorEnabled())
				log.error("Http请求浦发对帐文件失败:", ex);
		}

		return RETURNCODE_FAILURE_N1;
	}

	/**
	 * 下载文件
	 * 
	 * @param is
	 * @param filePath
	 * @throws Exception
	 */
	public static void downloadFile(InputStream is, String filePath,
			String tranAbbr, Logger log) throws Exception {
		// A missing file is created, and the stream is opened in append mode, so a second run on
		// the same path adds lines after the existing content.
		File file = new File(filePath);
		if (!file.exists()) {
			file.createNewFile();
		}
		// No charset is given, so the response is decoded with the platform default.
		BufferedReader bfReader = new BufferedReader(new InputStreamReader(is));
		BufferedWriter bwrite = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(file, true)));

		String checkRecord = "";
		String checkStr = "";
		String flag = "NO";
		try {
			while ((checkRecord = bfReader.readLine()) != null) {
				// checkStr gathers every line, matching or not, joined with no separator, and is
				// used only for the error checks after the loop.
				checkStr += checkRecord;
				log.info("FileStr:" + checkRecord);
				// Only lines beginning with tranAbbr are written, each ending in "\n"; with
				// "IPER", a line starting "IPER" is kept and any other line is dropped.
				if (checkRecord.startsWith(tranAbbr)) {
					log.info("WriteChecLine:" + checkStr);
					bwrite.write(checkRecord + "\n");
				}
			}
		} finally {
			// Closing the writer in finally flushes the lines already written even when reading
			// fails.
			bwrite.close();
			bfReader.close();
		}
		log.info("checstr:" + checkStr);
		// checkStr starts as "" and is only appended to, so it is never null here; an empty
		// response or any packet or error tag deletes the whole file, including earlier content,
		// and throws with the bank's text.
		if (checkStr == null || "".equals(checkStr)
				|| checkStr.indexOf("<?xml version") > -1
				|| checkStr.indexOf("<packet>") > -1
				|| checkStr.indexOf("</packet>") > -1
				|| checkStr.indexOf("<ErrorCode>") > -1
				|| checkStr.indexOf("</ErrorCode>") > -1
				|| checkStr.indexOf("<ErrorMsg>") > -1
				|| checkStr.indexOf("</ErrorMsg>") > -1) {
			file.delete();
			flag = "YES";
		}

		// If the first check passed, the file is reread and at most its first ten lines are
		// printed; an error-like tag there throws with the path and leaves the file in place.
		if (flag.equals("NO")) {
			BufferedReader in = new BufferedReader(new FileReader(filePath));
			String strLine = "";
			int intLine = 1;
			while ((strLine = in.readLine()) != null && intLine <= 10) {
				System.out.println(strLine);
				if (strLine.indexOf("<?xml version") > -1
						|| strLine.indexOf("<packet>") > -1
						|| strLine.indexOf("<ErrorCode>") > -1
						|| strLine.indexOf("<ErrorMsg>") > -1) {
					in.close();
					throw new Exception("浦发银行下载对帐文件失败,请查看对帐文件获取错误码:" + filePath);
				}
				intLine++;
			}
			in.close();
		} else {
			throw new Exception("浦发银行下载对帐文件失败,银行返回:" + checkStr);
		}

	}

	/**
	 * Local run with fixed values that always applies the HTTPS setup, without checking the
	 * scheme, and filters lines by a fixed prefix.
	 */
	public static void main(String[] args) {// 本地测试
		Logger log = HiLog.getLogger("SPDB_GETFILE.trc");
		String transName = "IDFR";
		String plain = "MercCode=660108140000201|OSttDate=20110120|SetFType=1";
		String signature = "07132a50046772ee1ddab2518c4824d2c3a92b3e4f68e4ef9dc222f4260fd469b8cd09c3e79b4c611cd07eed9fa8748e96faaff1de12dc517fce602cdab26b95586c13146e57d420c0fa3b41b80c76a099541349c4f8a3e96c0538cddc2ebadc891cb03a34e2c540b48a228b76ec044ee6f76c8a8181c8de96229d4573c9d955";
		String httpUrl = "https://ebank.spdb.com.cn/payment/main";
		String filePath = "d://SPDB.DAT";

		try {
			HttpClient httpClient = new HttpClient();
			PostMethod postMethod = new PostMethod(httpUrl);

			URL url = new URL(httpUrl);
			String host = url.getHost();
			int port = url.getPort();
			if (port <= 0)
				port = 443;
			SecureProtocolSocketFactory sslSocketFactory = new AuthSSLProtocolSocketFactory(
					new URL("file:/d:/spdbjssecacerts"), null, new URL(
							"file:/d:/spdbjssecacerts"), null);
			Protocol authhttps = new Protocol("https", sslSocketFactory, port);
			Protocol.registerProtocol("https", authhttps);
			System.getProperties().setProperty(
					"apache.commons.httpclient.cookiespec", "compatibility");
			httpClient.getHostConfiguration().setHost(host, port, authhttps);

			NameValuePair[] _data = { new NameValuePair(PARAMS_TRANSNAME,
					transName), new NameValuePair(PARAMS_PLAIN, plain),
					new NameValuePair(PARAMS_SIGNATURE, signature) };
			postMethod.setRequestBody(_data);
			int statusCode = httpClient.executeMethod(postMethod);

			if (statusCode == 200) {
				InputStream inputStream = postMethod.getResponseBodyAsStream();
				// 对帐文件下载
				downloadFile(inputStream, filePath, "IPER", log);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
