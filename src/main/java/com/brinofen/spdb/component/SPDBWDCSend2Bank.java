/*
 * Sends one signed request over HTTP POST and records the reply in the current message. execute
 * reads the head, the signed body, the host and the port from the arguments. It inserts the body
 * just before the head's closing </packet> tag, prefixes the GBK byte length as six digits from
 * messageLength, and posts the GBK bytes. The joined reply goes to need2VerifyMessage, which
 * yields "code_text", and the two parts are stored under the configured or default field names.
 * Any failure is logged and rethrown as HiException; otherwise execute returns 0.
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

public class SPDBWDCSend2Bank {
	private final static String DEFAULT_RESMSG_NAME = "RESMSG";
	private final static String DEFAULT_RESCODE_NAME = "RESCODE";

	/*
	 * 配置参数
	 */
	private final static String ARG_IP = "bisafeIp"; // 银商服务端IP
	private final static String ARG_PORT = "bisafeSendPort"; // 银商服务端发信端口
	private final static String ARG_MSG_HEAD = "msgHead"; // 报文头
	private final static String ARG_MSG_BODY = "msgBody"; // 已签名的报文体
	private final static String ARG_RESMSG_NAME = "resMsgName"; // 返回的报文
	private final static String ARG_RESCODE_NAME = "resCodeName"; // 银商返回代码
	private final static String ARG_LOGFILE = "logFile";

	private Logger log = null; // 日志器
	private String logFile = null;

	/*
	 * 入口函数
	 */
	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException {

		HiMessage msg = ctx.getCurrentMsg();
		log = HiLog.getLogger(msg);
		String head = HiArgUtils.getStringNotNull(args, ARG_MSG_HEAD);
		String body = HiArgUtils.getStringNotNull(args, ARG_MSG_BODY);
		String ip = HiArgUtils.getStringNotNull(args, ARG_IP);
		String port = HiArgUtils.getStringNotNull(args, ARG_PORT);
		String resMsg = args.get(ARG_RESMSG_NAME);
		if (null == resMsg) {
			resMsg = DEFAULT_RESMSG_NAME;
		}
		String resCode = args.get(ARG_RESCODE_NAME);
		if (null == resCode) {
			resCode = DEFAULT_RESCODE_NAME;
		}
		logFile = args.get(ARG_LOGFILE);

		HttpURLConnection conn = null;
		DataOutputStream out = null;
		BufferedReader reader = null;
		try {
			/*
			 * ***********************连接浦发************************************
			 */
			String address = "http://" + ip + ":" + port;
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
			conn.setRequestProperty("Content-Type", "text/plain");
			StringBuffer xmlMessage = new StringBuffer();
			xmlMessage.append(head);
			// If the head has no </packet>, indexOf returns -1 and insert throws
			// StringIndexOutOfBoundsException, which the catch rethrows as HiException. Example:
			// head "<packet><head/></packet>" with body "<body/>" becomes
			// "<packet><head/><body/></packet>".
			int insertIndex = xmlMessage.indexOf("</packet>");
			xmlMessage.insert(insertIndex, body);
			// The 6-digit prefix counts itself: a 494-byte head plus body in GBK gives 500, which is
			// sent as "000500".
			int xmlLength = xmlMessage.toString().getBytes("GBK").length + 6;
			String totalLength = messageLength(xmlLength);
			xmlMessage.insert(0, totalLength);
			if (log.isInfoEnabled()) {
				log.info("发送到浦发的完整的请求报文===>" + xmlMessage.toString());
			}
			if (null != logFile && logFile.trim().length() > 0) {
				MsgLogUtil.info(logFile, "发往浦发的报文(已签名):"
						+ xmlMessage.toString());
			}
			// 设置超时时间

			conn.setConnectTimeout(120000);
			conn.setReadTimeout(120000);
			conn.connect();
			out = new DataOutputStream(conn.getOutputStream());
			// The bytes are encoded with GBK, the same charset used to measure the length, so the
			// prefix matches the byte count actually sent.
			out.write(xmlMessage.toString().getBytes("GBK"));
			out.flush();

			reader = new BufferedReader(new InputStreamReader(conn
					.getInputStream()));
			out.flush();
			String line = null;
			StringBuffer sb = new StringBuffer();
			// readLine drops line terminators, so a multi-line reply is joined into one string
			// before the tag searches run on it.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			log.info("浦发返回的完整报文======>" + sb.toString());
			if (null != logFile && logFile.trim().length() > 0) {
				MsgLogUtil.info(logFile, "浦发返回的报文(未验签):" + sb.toString());
			}
			String transVerifyMessage = need2VerifyMessage(sb.toString());
			// A limit of 2 splits only at the first underscore, so underscores inside the reply
			// text survive. For example, "E000001_bad_sig" gives code "E000001" and text
			// "bad_sig".
			String[] returnInfo = transVerifyMessage.split("_", 2);
			String returnCode = returnInfo[0];
			String returnString = returnInfo[1];
			msg.getETFBody().setChildValue(resMsg, returnString);
			msg.getETFBody().setChildValue(resCode, returnCode);
		} catch (Exception e) {
			e.printStackTrace();
			if (log.isErrorEnabled()) {
				log.error("浦发交易失败:" + e, e);
			}
			throw new HiException(e);
		} finally {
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

	/**
	 * 解析返回码和返回信息, 以"_"连接
	 */
	public static String need2VerifyMessage(String verifyMessage) {
		String returnMessage = "";
		// The +12 skips the 12 characters of "<returnCode>". If "</returnCode>" is absent, end is
		// -1 and substring throws. Example:
		// "<returnCode>AAAAAAA</returnCode><signature>XYZ</signature>" returns "AAAAAAA_XYZ".
		int begin = verifyMessage.indexOf("<returnCode>") + 12;
		int end = verifyMessage.indexOf("</returnCode>");
		String spdbReturnCode = verifyMessage.substring(begin, end);
		if ("AAAAAAA".equals(spdbReturnCode)) {
			int beginIndex = verifyMessage.indexOf("<signature>");
			int endIndex = verifyMessage.indexOf("</signature>");
			returnMessage = verifyMessage.substring(beginIndex + 11, endIndex);
		} else {
			// Any code other than "AAAAAAA" takes the text between <returnMsg> tags instead; that
			// tag is also 11 characters, so the same offset applies.
			int beginIndex = verifyMessage.indexOf("<returnMsg>");
			int endIndex = verifyMessage.indexOf("</returnMsg>");
			returnMessage = verifyMessage.substring(beginIndex + 11, endIndex);
		}
		return spdbReturnCode + "_" + returnMessage;
	}

	/**
	 * 设置报文总长度
	 */
	public static String messageLength(int length) {
		// Left-pads with zeros to six characters, so 500 gives "000500". Values of 1000000 or more
		// come back with all their digits, longer than six.
		String str = Integer.toString(length);
		while (str.length() < 6) {
			str = "0" + str;
		}
		return str;
	}
}
