/*
 * execute reads the content, target path, group count, separator and encoding from the arguments,
 * defaults whatever is blank, and hands the text to split2Lines. The resulting lines are each
 * written followed by the platform line separator. Bad numeric arguments throw before the try
 * block, while split or write failures are wrapped in HiException.
 */
package com.brinofen.spdb.component;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts the flat reconciliation content into lines of itemNum fields, the rest into a last line, and
 * appends them to the file in the given encoding.
 */
public class SPDBWDCSaveChkFile {
	
	private static final String ARG_FILE_CONTENT = "fileContent";    // 文件内容
	private static final String ARG_FILE_PATH = "filePath";   // 文件路径
	private static final String ARG_ITEM_NUM = "itemNum";	 // 一行多少组数据
	private static final String ARG_SEPARATOR = "separator";    // 分割符
	private static final String ARG_ENCODING = "encoding";    // 文件编码
	
	/**
	 * Used when the matching arguments are absent or blank: 16 fields per line, '|' as separator,
	 * gb2312 output.
	 */
	private static final String DEFAULT_ENCODING = "gb2312"; 
	private static final int DEFAULT_REC_ITEM_NUM = 16;
	private static final String DEFAULT_SEPARATOR = "|";
	/**
	 * Platform line separator, encoded with the chosen encoding so it matches the line bytes.
	 */
	private static final String LINESEPARATOR = System.getProperty("line.separator");
	
	public int execute(HiATLParam args, HiMessageContext ctx) throws HiException{
		// 取参数
		String fileContent = args.get(ARG_FILE_CONTENT);   // 对账文件内容
		if( null == fileContent){
			fileContent = "";
		}
		String filePath = HiArgUtils.getStringNotNull(args, ARG_FILE_PATH); // 对账文件保存文件路径
		String itemNumStr = args.get(ARG_ITEM_NUM);  //银行端是一行多少组数据
		int itemNum = 0;
		// Parsed outside the try block, so a non-numeric value escapes as NumberFormatException
		// rather than HiException.
		if(null != itemNumStr && itemNumStr.trim().length() >= 1){
			itemNum = Integer.parseInt(itemNumStr.trim());	
		}else{
			itemNum = DEFAULT_REC_ITEM_NUM;
		}		
		String encoding = args.get(ARG_ENCODING);
		if(null == encoding || encoding.trim().length() < 1){
			encoding = DEFAULT_ENCODING;
		}
		
		// 分割符参数为字符的数值编码
		String separatorStr = args.get(ARG_SEPARATOR);
		String separator = null;
		if(null != separatorStr && separatorStr.trim().length() >= 1){
			// The argument is a decimal character code, not the character: "124" gives '|' and "9"
			// gives a tab.
			separator = String.valueOf((char)Integer.parseInt(separatorStr.trim()));
		}else{
			separator = DEFAULT_SEPARATOR;
		}
		OutputStream out = null;
		try {
			List<String> lines = split2Lines(fileContent, itemNum, separator);
			// Opened in append mode, so repeated calls extend the same file; the file is opened
			// even when no lines result.
			out = new FileOutputStream(filePath,true);
			for(int i = 0;i < lines.size(); i++){
				out.write(lines.get(i).getBytes(encoding));
				out.write(LINESEPARATOR.getBytes(encoding));
			}		
		} catch (Exception e) {
			throw new HiException(e);
		}finally{
			if(null != out){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	
	// 将文件内容拆分成行
	private static List<String> split2Lines(String fileContent, int itemNum, String separator){
		// Walks each separator occurrence and counts fields; when the count reaches itemNum a line
		// is cut that keeps its trailing separator. With "a|b|c|d|e" and itemNum 2 the lines are
		// "a|b|", "c|d|", then the remainder "e".
		List<String> lines = new ArrayList<String>();
		int begin = 0;
		int end = fileContent.indexOf(separator);
		int splitIndex = 0;
		while(end != -1){
			splitIndex++;
			// With itemNum 0 this modulo throws ArithmeticException once any separator is found.
			if(splitIndex % itemNum == 0){
				splitIndex = 0;
				lines.add(fileContent.substring(begin, end + separator.length()));
				begin = end + separator.length();
			}
			// Searching past the whole separator lets multi-character separators work without
			// overlapping matches.
			end = fileContent.indexOf(separator, end + separator.length());
		}
		// A remainder that is blank after trimming, such as a trailing newline, is dropped;
		// otherwise it is kept untrimmed as the last line.
		if(fileContent.substring(begin).trim().length() >= 1){
			lines.add(fileContent.substring(begin));
		}
		return lines;
	}

	public static void main(String[] args) {
	}

}
