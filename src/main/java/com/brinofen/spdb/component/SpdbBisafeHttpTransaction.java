/*
 * Builds a request from a configured batch format plus a supplied body, posts it over HTTP, and
 * records the reply code and text in the current message. execute looks up the format with
 * findFormatNode and renders it through getHeadDocument. It strips the ROOT wrapper, inserts the
 * body before </packet>, and prefixes the six-digit gb2312 byte length from messageLength before
 * sending. need2VerifyMessage splits the reply into code and text, which are stored as
 * SpdbReturnCode and SpdbReturnInfo. Failures are logged and turned into a return of FAILURE (-1)
 * instead of an exception.
 */
package com.brinofen.spdb.component;

import com.brinofen.atc.bat.HiBatchProcess;
import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.bank.util.MsgLogUtil;
import com.brinofen.engine.invoke.load.HiDelegate;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.message.HiXmlETF;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

public class SpdbBisafeHttpTransaction {
	public final static String BATCH_FORMAT = "BatFormat";
	public static String HTTP_URL = "httpTransURL";
	public static String PORT = "httpTransPort";
	public static String FormatBody = "reqBody";
	public static String FormatName="fomatName";


	public static int SUCCESS = 0;
	public static int FAILURE = -1;
	private Logger log = null;
	private String logFile = null; // 日志
	private static final String PARA_LOGFILE = "logFile";

	/*
	 * 入口函数
	 */
	public int execute(HiATLParam args, HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		
		log = HiLog.getLogger("KT_SPDB.trc");
	     
				
		//头
		String headFormat = HiArgUtils.getStringNotNull(args, FormatName);	
		
		String ip = HiArgUtils.getStringNotNull(args, HTTP_URL);
		String port = HiArgUtils.getStringNotNull(args, PORT);
		String signBody = HiArgUtils.getStringNotNull(args, FormatBody);
		logFile = args.get(PARA_LOGFILE);

		HttpURLConnection conn = null;
		DataOutputStream out = null;
		BufferedReader reader = null;
		int ret = SUCCESS;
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
			conn.setRequestProperty("Accept",
					"image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/vnd.ms-excel, application/msword, */*");
			conn.setRequestProperty("Accept-Language", "zh-cn");
			conn.setRequestProperty("Proxy-Connection", "Keep-Alive");
			conn.setRequestProperty("User-Agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
			conn.setRequestProperty("Pragma", "no-cache");
			conn.setRequestProperty("Content-Type", "text/plain");

		
					// Both calls throw HiException when the format cannot be found or rendered;
					// the catch below turns that into FAILURE like any other error.
					HiBatchProcess batchProcess = findFormatNode(headFormat, ctx);	
					Document doc = getHeadDocument(ctx, batchProcess);					
					String message = doc.asXML();
					// "<ROOT>" has no regex metacharacters, so replaceAll removes every literal
					// occurrence, and the cut at the first "</ROOT>" drops the closing tag and
					// anything after it. Example: "<ROOT><packet><head/></packet></ROOT>" becomes
					// "<packet><head/></packet>". If "</ROOT>" is absent, substring(0,-1) throws
					// and execute returns FAILURE.
					message = message.replaceAll("<ROOT>","");
					int endIndex = message.indexOf("</ROOT>");
					message = message.substring(0,endIndex);
					StringBuffer xmlMessage = new StringBuffer();
	
					
				xmlMessage.append(message);
               //Body
				int insertIndex = xmlMessage.indexOf("</packet>");
				xmlMessage.insert(insertIndex, signBody);
				
				//计算长度并设置
				int xmlLength = xmlMessage.toString().getBytes("gb2312").length + 6;
				String totalLength = messageLength(xmlLength);
				xmlMessage.insert(0, totalLength);	
					log.info("发送到浦发的完整的请求报文===>" + xmlMessage.toString());
					MsgLogUtil.info(logFile, "发往浦发的报文(已签名):" + xmlMessage.toString());
		

			// 设置超时时间

			conn.setConnectTimeout(120000);
			conn.setReadTimeout(120000);
			conn.connect();
			out = new DataOutputStream(conn.getOutputStream());
			out.write(xmlMessage.toString().getBytes("gb2312"));
			out.flush();

			reader = new BufferedReader(new InputStreamReader(conn
					.getInputStream()));
			out.flush();
			String line = null;
			StringBuffer sb = new StringBuffer();
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			log.info("浦发返回的完整报文======>" + sb.toString());
			MsgLogUtil.info(logFile, "浦发返回的报文(未验签):" + sb.toString());

			//验签之前去掉信息
			String transVerifyMessage = need2VerifyMessage(sb.toString());
			String[] returnInfo = transVerifyMessage.split("_");
			String returnCode = returnInfo[0];
			String returnString = returnInfo[1];
			msg.getETFBody().setChildValue("SpdbReturnInfo", returnString);
			msg.getETFBody().setChildValue("SpdbReturnCode", returnCode);
		} catch (Exception e) {
			e.printStackTrace();
			if (log.isErrorEnabled()) {
				log.error("浦发交易失败:" + e, e);
			}
			ret = FAILURE;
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
		return ret;
	}

	/**
	 * 解析返回码和返回信息, 以"_"连接
	 */
	public static String need2VerifyMessage(String verifyMessage) {
		String returnMessage = "";
		// The +12 skips "<returnCode>". A code of "AAAAAAA" takes the text between the <signature>
		// tags; any other code takes the text between the <returnMsg> tags, and both tags are 11
		// characters. Example: code "E000001" with returnMsg "timeout" yields "E000001_timeout".
		int begin = verifyMessage.indexOf("<returnCode>") + 12;
		int end = verifyMessage.indexOf("</returnCode>");
		String spdbReturnCode = verifyMessage.substring(begin, end);
		//成功
		if ("AAAAAAA".equals(spdbReturnCode)) {
			//BODY
			int beginIndex = verifyMessage.indexOf("<signature>");
			int endIndex = verifyMessage.indexOf("</signature>");
			returnMessage = verifyMessage.substring(beginIndex + 11, endIndex);
		} 
		//失败
		else {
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
		// Left-pads with zeros to six characters, so 500 becomes "000500"; values of 1000000 or
		// more keep all their digits.
		String str = Integer.toString(length);
		while (str.length() < 6) {
			str = "0" + str;
		}
		return str;
	}

	private HiBatchProcess findFormatNode(String formatName,
			HiMessageContext ctx) throws HiException {
		// An empty formatName sets FRSP_CD to "341796" but does not stop the method; the lookup
		// below still runs.
		if (StringUtils.isEmpty(formatName)) {
			ctx.getCurrentMsg().getETFBody().setChildValue("FRSP_CD", "341796");
		}
		// Formats are children of the delegate stored in the context under CONFIGDECLARE /
		// BatFormat. A missing delegate and a missing child named formatName both raise
		// HiException with "220204".
		HiDelegate rootObj = (HiDelegate) ctx.getProperty("CONFIGDECLARE",
				BATCH_FORMAT);

		if (rootObj == null) {
			throw new HiException("220204", formatName);
		}

		HiBatchProcess pro = (HiBatchProcess) rootObj.getChildsMap().get(
				formatName);

		if (pro == null) {
			throw new HiException("220204", formatName);
		}

		return pro;
	}
	
	private Document getHeadDocument(HiMessageContext ctx,
			HiBatchProcess batchProcess) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		// The data node writes into a new HiMessage built from the current one, whose PlainText
		// head item is a fresh HiXmlETF, and xmlRoot then holds the rendered XML.
		HiMessage newMsg = new HiMessage(msg);

		HiXmlETF xmlRoot = new HiXmlETF();
		newMsg.setHeadItem("PlainText", xmlRoot);

		// The new message is current only while the data node runs; the finally block restores the
		// original even if process throws, so later steps see the caller's message.
		ctx.setCurrentMsg(newMsg);
		try {
			batchProcess.getDataNode().process(ctx);
		} finally {
			ctx.setCurrentMsg(msg);
		}
		Document doc = xmlRoot.getNode().getDocument();
		// Marks the document as gb2312, the same charset later used to measure and send the
		// request.
		doc.setXMLEncoding("gb2312");
		return doc;
	}
	
}
