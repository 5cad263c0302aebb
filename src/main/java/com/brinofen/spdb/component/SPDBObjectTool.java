/*
 * Holds the outcome of parsing one gateway XML packet as plain string properties, with no logic
 * beyond getters and setters. As the tests assert, SPDBResolveXML.getXML sets result, transName,
 * plain and signature for a reply packet, and result, returnCode and returnMsg for an error
 * packet.
 */
package com.brinofen.spdb.component;

/**
 * 浦发返回报文解析结果
 */
public class SPDBObjectTool {

	/**
	 * "SUCCESS" or "FAILURE" in the tests, telling which group of the other fields was filled.
	 */
	private String result;

	private String returnCode;

	private String returnMsg;

	private String transName;

	private String plain;

	private String signature;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public String getReturnMsg() {
		return returnMsg;
	}

	public void setReturnMsg(String returnMsg) {
		this.returnMsg = returnMsg;
	}

	public String getTransName() {
		return transName;
	}

	public void setTransName(String transName) {
		this.transName = transName;
	}

	public String getPlain() {
		return plain;
	}

	public void setPlain(String plain) {
		this.plain = plain;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
