/*
 * Verifies a signature over a pipe-separated "key=value" plaintext with
 * MerchantSignVerify.merchantVerifyPayGate_ABA, then copies every pair from that plaintext into
 * the current message's ETF body. The fields are copied even when verification fails, so a caller
 * must judge the data by the return code: 0 only when verification succeeds and nothing threw, -1
 * otherwise.
 */
package com.brinofen.spdb.component;

import com.csii.payment.client.core.MerchantSignVerify;
import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

/**
 * 浦发银行验签组件
 */
public class SPDBVerifySignature {

	public static String PARAMS_PLAIN = "Plain";
	public static String PARAMS_SIGNATURE = "Signature";

	public static int RETURNCODE_SUCCESS_0 = 0;
	public static int RETURNCODE_FAILURE_N1 = -1;

	/**
	 * 交易主函数
	 * 
	 * @param args
	 * @param ctx
	 * @return int
	 * @throws HiException
	 */
	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException {

		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger("KT_SPDB.trc");
		HiETF rootEtf = msg.getETFBody();

		try {
			String plain = HiArgUtils.getStringNotNull(args, PARAMS_PLAIN); // 浦发接口响应报文
			String signature = HiArgUtils.getStringNotNull(args,
					PARAMS_SIGNATURE); // 浦发接口响应报文签名密文;

			/* 验签 */
			boolean retVerify = MerchantSignVerify.merchantVerifyPayGate_ABA(
					signature, plain);
			// The verification result is only logged and remembered here; parsing continues
			// regardless and the decision is made after the loop.
			if (log.isInfoEnabled())
				log.info("浦发银行验签结果:" + retVerify);

			// Splitting without a limit drops trailing empty segments, so a trailing '|' adds no
			// blank field.
			String[] sentences = plain.split("\\|");

			// 拆解组报文
			for (int iCount = 0; iCount < sentences.length; iCount++) {
				String sentence = sentences[iCount];
				String key;
				String value;
				if (sentence != null && !sentence.trim().equals("")) {
					// Trailing empties are dropped here too, so "OAcqSsn=" yields one element and
					// the value falls back to "" below; for "a=b=c" only "b" is kept.
					String[] keyValues = sentence.split("\\=");
					key = keyValues[0];
					if (keyValues.length < 2)
						value = "";
					else
						value = keyValues[1];

					if (log.isInfoEnabled()) {
						log.info("分解KEY:" + key + " 分解VALUE:" + value);
					}

					// Keys and values are stored untrimmed, so surrounding spaces in the plaintext
					// become part of the node name or value.
					rootEtf.setChildValue(key, value);
				}
			}
			// Success requires both the signature check and the whole parse; an exception in
			// either path falls through to -1.
			if (retVerify) {
				return RETURNCODE_SUCCESS_0; // 验签成功
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (log.isErrorEnabled()) {
				log.error("浦发银行验签失败:", ex);
			}
		}

		return RETURNCODE_FAILURE_N1;
	}
	
	/**
	 * Standalone check that verifies a fixed sample and prints each split pair to the console.
	 */
	public static void main(String[] args) {
		String plain = "TranAbbr=IPER|AcqSsn=000001504639|MercDtTm=20100917201649|TermSsn=091788000409|RespCode=00|TermCode=00000000|MercCode=660508120000101|TranAmt=10.00|SettDate=20100917";
		String signature = "88ef5a39bddd51f7e50b299f6937d81ea842d4f4ac1cb0efcc4d9a953e4127406579e987646abf58d7a143d4f993cfed3dcc08c491279218779deea8a9376faa8c8b4e75448bdd14aeda3ef0313c54e2fb240210e1c2387cf008e1eccbe41fe40201b7462ebee63923272fced3d8e2257215175f79002696c600aabaaac54a88";
		boolean retVerify = MerchantSignVerify.merchantVerifyPayGate_ABA(
				signature, plain);
		System.out.println(retVerify);
		
		String[] sentences = plain.split("\\|");

	   // 拆解组报文
		for (int iCount = 0; iCount < sentences.length; iCount++) {
			String sentence = sentences[iCount];
			String key;
			String value;
			if (sentence != null && !sentence.trim().equals("")) {
				String[] keyValues = sentence.split("\\=");
				key = keyValues[0];
				value = keyValues[1];
				System.out.println("分解KEY:" + key + " 分解VALUE:" + value);
			}
		}
	}
	

}
