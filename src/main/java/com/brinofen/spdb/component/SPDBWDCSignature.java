/*
 * Obtains a signature for a message from a signing service over HTTP POST and stores a wrapped
 * form of it in the current message. execute posts the message text in the configured charset, or
 * GB2312 by default, joins the reply lines and passes them to signBody. signBody cuts out the text
 * between <sign> and </sign> and wraps it as <body><signature>…</signature></body>. The result is
 * written to the field named by signMsgName, or SIGNMSG by default. Failures are logged and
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

import org.apache.commons.lang.StringUtils;

public class SPDBWDCSignature {
	/*
	 * 配置参数
	 */
	private final static String ARG_MESSAGE = "message"; // 待签名的报文
	private final static String ARG_IP = "bisafeIp"; // 银商服务端IP
	private final static String ARG_PORT = "bisafeSignPort"; // 银商签名服务端口
	private final static String ARG_LOGFILE = "logFile";
	private final static String ARG_SIGN_MESSAGE_NAME = "signMsgName"; // 签名后的报文放到该域里面
	private final static String ARG_ENCODING = "encoding"; // 编码

	private final static String DEFAULT_SIGN_MESSAGE_NAME = "SIGNMSG";
	private final static String DEFAULT_ENCODING = "GB2312";

	private Logger log = null; // 日志器
	private String logFile = null;

	/*
	 * 入口函数
	 */
	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException {

		HiMessage msg = ctx.getCurrentMsg();
		log = HiLog.getLogger(msg);
		String message = HiArgUtils.getStringNotNull(args, ARG_MESSAGE);
		String bisafeIp = HiArgUtils.getStringNotNull(args, ARG_IP);
		String bisafePort = HiArgUtils.getStringNotNull(args, ARG_PORT);
		// Both optional arguments fall back to defaults on null: SIGNMSG for the target field and
		// GB2312 for the charset.
		String signMsgName = args.get(ARG_SIGN_MESSAGE_NAME);
		if (null == signMsgName) {
			signMsgName = DEFAULT_SIGN_MESSAGE_NAME;
		}
		String encoding = args.get(ARG_ENCODING);
		if (null == encoding) {
			encoding = DEFAULT_ENCODING;
		}
		logFile = args.get(ARG_LOGFILE);

		HttpURLConnection conn = null;
		BufferedReader reader = null;
		DataOutputStream out = null;

		try {
			/* *******************签名************************* */
			String address = "http://" + bisafeIp + ":" + bisafePort;
			URL url = new URL(address);
			conn = (HttpURLConnection) url.openConnection();
			// 设置是否从httpUrlConnection读入，默认情况下是true;
			conn.setDoInput(true);
			// 设置是为httpUrlConnection是否向URLConnection输出数据,post
			// 请求必须设置输出为true.
			conn.setDoOutput(true);
			// 设置请求方式
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Referer",
					"HTTP://192.168.0.133/personRACrtLY.htm");
			conn
					.setRequestProperty(
							"Accept",
							"image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/vnd.ms-excel, application/msword, */*");
			conn.setRequestProperty("Accept-Language", "zh-cn");
			conn.setRequestProperty("Proxy-Connection", "Keep-Alive");
			conn.setRequestProperty("User-Agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
			conn.setRequestProperty("Pragma", "no-cache");
			conn.setRequestProperty("Content-Type", "INFOSEC_SIGN/1.0");
			if (log.isInfoEnabled()) {
				log.info("待签名的报文===========>" + message);
			}
			if (null != logFile && logFile.trim().length() > 0) {
				MsgLogUtil.info(logFile, "发往浦发的报文(待签名):" + message);
			}
			conn.connect();
			out = new DataOutputStream(conn.getOutputStream());
			// The encoding argument must name a charset Java supports; otherwise getBytes throws
			// UnsupportedEncodingException, which the catch rethrows as HiException.
			out.write(message.getBytes(encoding));
			out.flush();
			// The reply is decoded with the platform default charset, and readLine drops its line
			// breaks before signBody searches it.
			reader = new BufferedReader(new InputStreamReader(conn
					.getInputStream()));
			out.flush();
			String line = null;
			StringBuffer sb = new StringBuffer();
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			String requestBody = signBody(sb.toString());
			msg.getETFBody().setChildValue(signMsgName, requestBody);
		} catch (Exception e) {
			e.printStackTrace();
			if (log.isErrorEnabled()) {
				log.error("浦发请求 签名失败:" + e, e);
			}
			throw new HiException(e);
		} finally {
			// Close errors are printed and ignored so they never replace an exception from the try
			// block.
			if (null != reader) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != out) {
				try {
					out.close();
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

	private String signBody(String signed) {
		StringBuffer sb = new StringBuffer();
		// An empty reply yields an empty string rather than an exception, so the target field is
		// then set to "".
		if (StringUtils.isNotEmpty(signed)) {
			sb.append("<body><signature>");
			int beginIndex = signed.indexOf("<sign>");
			int endIndex = signed.indexOf("</sign>");
			// 6 is the length of "<sign>". Example: "<r><sign>MIIB</sign></r>" gives
			// "<body><signature>MIIB</signature></body>". If "</sign>" is missing, endIndex is -1
			// and substring throws StringIndexOutOfBoundsException.
			sb.append(signed.substring(beginIndex + 6, endIndex));
			sb.append("</signature></body>");
		}
		return sb.toString();
	}
}
