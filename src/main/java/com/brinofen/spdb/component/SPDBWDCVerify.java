/*
 * Sends a message to a verification service over HTTP POST and keeps the part of the reply between
 * <sic> and </sic>. execute posts the message, reads the reply as GBK and joins its lines without
 * separators. It passes the joined text to getRequireXml and stores the result in the field named
 * by verifiedMsgName, or VERIFIEDMSG by default, before logging it. Failures are logged and
 * rethrown as HiException; success returns 0.
 */
package com.brinofen.spdb.component;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.bank.util.MsgLogUtil;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SPDBWDCVerify {
	public final static String BATCH_FORMAT = "BatFormat";
	/*
	 * 配置参数
	 */
	private final static String ARG_IP = "bisafeIp"; // 银商服务端IP
	private final static String ARG_PORT = "bisafeSignPort"; // 银商签名服务端口
	private final static String ARG_MESSAGE = "message";
	private final static String ARG_LOGFILE = "logFile";

	private final static String ARG_VERIFIED_MESSAGE_NAME = "verifiedMsgName";
	private final static String DEFAULT_VERIFIED_MESSAGE = "VERIFIEDMSG";

	private Logger log = null; // 日志器
	private String logFile = null; // 日志

	/*
	 * 入口函数
	 */
	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException {

		HiMessage msg = ctx.getCurrentMsg();
		log = HiLog.getLogger(msg);
		String ip = HiArgUtils.getStringNotNull(args, ARG_IP);
		String port = HiArgUtils.getStringNotNull(args, ARG_PORT);
		String message = HiArgUtils.getStringNotNull(args, ARG_MESSAGE);
		// Optional; when the argument is absent the extracted text goes to the VERIFIEDMSG field.
		String verifiedMsg = args.get(ARG_VERIFIED_MESSAGE_NAME);
		if (null == verifiedMsg) {
			verifiedMsg = DEFAULT_VERIFIED_MESSAGE;
		}
		logFile = args.get(ARG_LOGFILE);

		HttpURLConnection conn = null;
		DataOutputStream out = null;
		BufferedReader reader = null;

		try {
			/*
			 * *******************验签************************
			 */
			String address = "http://" + ip + ":" + port;
			URL url = new URL(address);
			conn = (HttpURLConnection) url.openConnection();
			// 设置是否从httpUrlConnection读入，默认情况下是true;
			conn.setDoInput(true);
			// 设置是为httpUrlConnection是否向URLConnection输出数据,post
			// 请求必须设置输出为true.
			conn.setDoOutput(true);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Referer",
					"HTTP://192.168.0.133/personRACrtLY.htm");
			conn.setRequestProperty("Accept",
					"image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/vnd.ms-excel, application/msword, */*");
			conn.setRequestProperty("Accept-Language", "zh-cn");
			conn.setRequestProperty("Proxy-Connection", "Keep-Alive");
			conn.setRequestProperty("User-Agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
			conn.setRequestProperty("Pragma", "no-cache");
			conn.setRequestProperty("Content-Type", "INFOSEC_VERIFY_SIGN/1.0");
			conn.connect();
			out = new DataOutputStream(conn.getOutputStream());
			// writeBytes writes only the low eight bits of each char, so the message must consist
			// of single-byte characters to arrive unchanged.
			out.writeBytes(message);
			out.flush();
			reader = new BufferedReader(new InputStreamReader(conn
					.getInputStream(), "GBK"));
			out.flush();
			String line = null;
			StringBuffer sb = new StringBuffer();
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			String requireXml = getRequireXml(sb.toString());
			msg.getETFBody().setChildValue(verifiedMsg, requireXml);
			log.info("浦发返回的查询结果报文===>");
			log.info(requireXml);
			if (null != logFile && logFile.trim().length() > 0) {
				MsgLogUtil.info(logFile, "浦发返回的报文:" + requireXml);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (log.isErrorEnabled()) {
				log.error("浦发验签失败:" + e, e);
			}
			throw new HiException(e);
		} finally {
			// Stream close errors are printed and ignored, so the exception rethrown is the one
			// from the try block.
			if (null != out) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != reader) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != conn) {
				conn.disconnect();
			}
		}
		return 0;
	}

	private String getRequireXml(String verifiedMessage) {
		// 5 is the length of "<sic>". Example: "<x><sic><a>1</a></sic></x>" returns "<a>1</a>".
		// Without "</sic>", endIndex is -1 and substring throws StringIndexOutOfBoundsException,
		// which execute rethrows as HiException.
		int beginIndex = verifiedMessage.indexOf("<sic>") + 5;
		int endIndex = verifiedMessage.indexOf("</sic>");
		return verifiedMessage.substring(beginIndex, endIndex);
	}
}
