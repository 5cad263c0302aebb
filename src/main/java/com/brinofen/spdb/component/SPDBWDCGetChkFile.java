/*
 * Sends a request to the bank over HTTP and stores the parsed reply in the current message's ETF
 * body. execute splices the body into the header before "</packet>", prefixes a six-digit total
 * byte length, posts it in GBK, reads the whole reply, and hands it to checkPackage, whose map
 * supplies the end flag, return code and file content written to configurable node names. Failures
 * are rethrown as HiException. downloadFile appends text to a file and uses the logger that only
 * execute assigns.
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
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SPDBWDCGetChkFile {
    
    /**
     * Fallback ETF node names used when the matching optional arguments are missing or blank.
     */
    private static final String DEFAULT_END_FLAG_NAME = "END_FLAG";  // 默认包结束标志位
    private static final String DEFAULT_RET_CODE_NAME = "RET_DODE";  // 默认返回码
    private static final String DEFAULT_FILE_NODE_NAME = "FILE_CONTENT"; // 默认文件节点名字
    
    private static final String ARG_IP = "bisafeIp";	// 浦发交易URL
    private static final String ARG_PORT = "bisafeSendPort"; // 上送端口号 
    private static final String ARG_MSG_HEAD = "msgHead";   // 请求报文报文头内容
    private static final String ARG_MSG_BODY = "msgBody";   // 请求报文体内容
    private static final String ARG_END_FLAG_NAME = "endFlagName";  // 结束标志位的命名中
    private static final String ARG_RET_CODE_NAME = "retCodeName";	// 返回码的命名中
    private static final String ARG_FILE_NODE_NAME = "fileNodeName"; // 返回文件节点名字
    
    /**
     * Keys of the map checkPackage returns, read back by execute.
     */
    private static final String KEY_END_FLAG = "endFlag"; 
    private static final String KEY_RET_CODE = "returnCode"; 
    private static final String KEY_FILE = "file"; 
    
    /**
     * Assigned on each execute call from the current message, so downloadFile needs execute to
     * have run on this instance first.
     */
    private Logger log = null; 
	
    /**
     * Optional extra log target; when it is blank, only the regular logger records the traffic.
     */
    private String logFile = null;
    
    private static final String ARG_LOGFILE= "logFile";
    
    public int execute(HiATLParam args, HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		log = HiLog.getLogger(msg);
		
		// 取参数
		String url = HiArgUtils.getStringNotNull(args, ARG_IP); // 主机ip地址
		String port = HiArgUtils.getStringNotNull(args, ARG_PORT); // 上送端口号
		String msgHead = HiArgUtils.getStringNotNull(args, ARG_MSG_HEAD); //报文头 
		String msgBody = HiArgUtils.getStringNotNull(args, ARG_MSG_BODY); //报文体
		// Optional node names fall back to the defaults when they are absent or whitespace only.
		String endFlag = args.get(ARG_END_FLAG_NAME);  // 银行端标志字段名字
		if(null == endFlag || endFlag.trim().length() < 1){
			endFlag = DEFAULT_END_FLAG_NAME;
		}
		String retCode = args.get(ARG_RET_CODE_NAME);  // 银行端返回码字段名字
		if(null == retCode || retCode.trim().length() < 1){
			retCode = DEFAULT_RET_CODE_NAME;
		}
		String file = args.get(ARG_FILE_NODE_NAME);		// 返回文件内容节点名字
		if(null == file || file.trim().length() < 1){
			file = DEFAULT_FILE_NODE_NAME;
		}
		logFile = args.get(ARG_LOGFILE);
		
		 HttpURLConnection conn = null;
	     DataOutputStream out = null;
	     BufferedReader reader = null;
		
	     try {
			String address = "http://" + url+":"+port;    //拼接银行地址
			URL serverUrl = new URL(address);
			conn = (HttpURLConnection) serverUrl.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Referer",
					"HTTP://203.0.113.133/personRACrtLY.htm");
			conn.setRequestProperty("Accept",
					"image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/vnd.ms-excel, application/msword, */*");
			conn.setRequestProperty("Accept-Language", "zh-cn");
			conn.setRequestProperty("Proxy-Connection", "Keep-Alive");
			conn.setRequestProperty("User-Agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
			conn.setRequestProperty("Pragma", "no-cache");
			conn.setRequestProperty("Content-Type", "text/plain");
			
			//加报文长度
			StringBuffer xmlMessage = new StringBuffer();
			xmlMessage.append(msgHead);
			// The body goes just before the first "</packet>" in the header; without that tag
			// indexOf returns -1, insert throws, and the call ends in HiException.
			int insertIndex = xmlMessage.indexOf("</packet>");
			xmlMessage.insert(insertIndex, msgBody);
			// The 6-digit prefix counts itself: a 194-byte XML in GBK gives 200, sent as "000200".
			int xmlLength = xmlMessage.toString().getBytes("GBK").length + 6;
			// Pads to six digits, giving e.g. "000200"; the prefix is then placed at the very
			// start of the message.
			String totalLength = messageLength(xmlLength);
			xmlMessage.insert(0, totalLength);
			
			//记录发送报文并立刻发送
			log.info("发送到浦发的完整的请求报文===>" + xmlMessage.toString());
			if(null != logFile && logFile.trim().length() > 0){
				MsgLogUtil.info(logFile, "发往浦发的报文(已签名):"
						+ xmlMessage.toString());
			}
			// Both connecting and reading wait at most two minutes (120000 ms) before throwing.
			conn.setConnectTimeout(2 * 60 * 1000);
			conn.setReadTimeout(2 * 60 * 1000);
			conn.connect();
			out = new DataOutputStream(conn.getOutputStream());
			// The bytes sent are the same GBK encoding the length prefix was computed from, so the
			// declared length matches what goes on the wire.
			out.write(xmlMessage.toString().getBytes("GBK"));
			out.flush();
			// The reply is decoded with the platform default charset, not GBK.
			reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			out.flush();

			String line = null;
			StringBuffer sb = new StringBuffer();
			// readLine drops line breaks, so a multi-line reply is joined into one string with no
			// separators.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			log.info("浦发返回报文=====>" + sb.toString());
			if (null != logFile && logFile.trim().length() > 0) {
				MsgLogUtil.info(logFile, "浦发返回的报文:"
						+ sb.toString());
			}
			// 解析返回XML 并解析返回码和标志字段
			Map result = checkPackage(sb.toString());
			
			// For any return code other than "AAAAAAA" the map has no end flag or file, so those
			// two lookups yield null.
			msg.getETFBody().setChildValue(endFlag, (String)result.get(KEY_END_FLAG));   
			msg.getETFBody().setChildValue(retCode, (String)result.get(KEY_RET_CODE));   
			msg.getETFBody().setChildValue(file, (String)result.get(KEY_FILE));
			
	     }catch (Exception e) {
	    	// Unlike the signing components, failures are rethrown rather than mapped to -1, so
	    	// the caller sees an exception.
	    	e.printStackTrace();
	    	if(log.isErrorEnabled()){
	    		log.error("浦发交易失败:" + e, e);
	    	}
	    	throw new HiException(e);
	    } finally{
	    	// Streams are closed before the connection is disconnected; close errors are only
	    	// printed, so they never mask the original exception.
	    	if(null != out){
	    		try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    	if(null != reader){
	    		try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    	if(null != conn){
	    		conn.disconnect();
	    	}
	    }
		return 0;
	}
	
	/**
	 * The return code is the text between the first <returnCode> and </returnCode>; if either tag
	 * is missing, substring throws. The end flag and file are read only for "AAAAAAA".
	 * substringBetween gives null when a tag is absent, and the file is taken between <file> and
	 * </file>.
	 */
	public Map checkPackage(String verifyMessage) {
		Map result = new HashMap();
		String endFlag = "";
		int begin = (verifyMessage.indexOf("<returnCode>") + "<returnCode>"
				.length());
		int end = verifyMessage.indexOf("</returnCode>");
		String spdbReturnCode = verifyMessage.substring(begin, end);
		result.put(KEY_RET_CODE, spdbReturnCode);
		if ("AAAAAAA".equals(spdbReturnCode)) {
			endFlag = StringUtils.substringBetween(verifyMessage, "<endFlag>",
					"</endFlag>");
			result.put(KEY_END_FLAG, endFlag);
			String content = StringUtils.substringBetween(verifyMessage, "<file>", "</file>");
			result.put(KEY_FILE, content);
		}

		return result;
	}

	/**
	 * Appends the text using the platform default encoding; I/O errors are printed and swallowed,
	 * so the caller cannot tell whether the write happened.
	 */
	public void downloadFile(String filePath, String message) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(filePath), true);
			log.info("文件内容：" + message);
			fos.write(message.getBytes());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(null != fos){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Left-pads with zeros to at least six characters: 1234 becomes "001234", while a seven-digit
	 * length is returned unchanged.
	 */
	public static String messageLength(int length) {
		String text = Integer.toString(length);
		while (text.length() < 6) {
			text = "0" + text;
		}
		return text;
	}
}
