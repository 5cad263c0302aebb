/*
 * Builds a pipe-joined "name=value" plaintext from two parallel pipe-separated argument lists,
 * signs it with MerchantSignVerify.merchantSignData_ABA, and writes the signature into the current
 * message's ETF body under a node whose name is itself an argument. Any exception along the way is
 * logged and turned into -1; otherwise execute returns 0.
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
 * 浦发银行签名组件
 */
public class SPDBSignature {

	/**
	 * Argument keys read from HiATLParam; SignatureETF holds the name of the ETF node that
	 * receives the result, not the result itself.
	 */
	public static String PARAMS_NAMES = "names";
	public static String PARAMS_VALUES = "values";
    public static String PARAMS_SIGNATUREETF = "SignatureETF";
    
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
			String names = HiArgUtils.getStringNotNull(args, PARAMS_NAMES); // 浦发接口
			String values = HiArgUtils.getStringNotNull(args, PARAMS_VALUES); // 浦发接口
			String signatureETF = HiArgUtils.getStringNotNull(args, PARAMS_SIGNATUREETF); // 签名结果
			StringBuffer plainBuf = new StringBuffer("");
			// Names are split without a limit, so trailing empty names are dropped, while values
			// keep trailing empties so positions stay aligned: names "A|B|" gives two entries,
			// values "1||" gives three, and the extra value is ignored.
			String[] nameArray = names.split("\\|");
			// 保留末尾的空值
			String[] valueArray = values.split("\\|", -1);
			if (log.isInfoEnabled()) {
				log.info("浦发银行签名输入name:" + names);
				log.info("浦发银行签名输入value:" + values);
				log.info("浦发银行签名键值:name长度:" + nameArray.length + " value长度:"
						+ valueArray.length);
			}

			// 拆解组报文
			for (int iCount = 0; iCount < nameArray.length; iCount++) {
				// Indexing by name position means fewer values than names throws here, which the
				// catch turns into -1.
				String name = nameArray[iCount];
				String value = valueArray[iCount];
				if (log.isInfoEnabled()) {
					log.info("浦发银行签名键值:name:" + name + " value:" + value);
				}

				// Blank names are skipped together with their value, and both sides are trimmed:
				// names "A| |C" with values "1|2|3" yield "|A=1|C=3".
				if(name != null && !name.trim().equals(""))
				    plainBuf.append("|" + name.trim() + "=" + value.trim());
			}
			// Removes the leading '|' that every appended pair carries; when no name was kept the
			// buffer is empty, this throws, and execute returns -1.
			plainBuf.deleteCharAt(0);
			if (log.isInfoEnabled()) {
				log.info("浦发银行签名明文:" + plainBuf.toString());
			}
			/* 加签 */
			String signature = MerchantSignVerify
					.merchantSignData_ABA(plainBuf.toString());
			if (log.isInfoEnabled())
				log.info("浦发银行签名密文:" + signature);

			// The ETF node name comes from the SignatureETF argument, so each caller chooses where
			// the signature lands.
			rootEtf.setChildValue(signatureETF, signature);	//签名结果

		} catch (Exception ex) {
			ex.printStackTrace();
			if (log.isErrorEnabled()) {
				log.error("浦发银行验签失败:", ex);
			}

			return RETURNCODE_FAILURE_N1;
		}

		return RETURNCODE_SUCCESS_0;
	}
	
	/**
	 * Standalone check that prints a split array (its default identity text, not the elements) and
	 * a signature for a fixed sample plaintext.
	 */
	public static void main(String[] args) {
		String value = "2005654077||4|";
		String[] array = value.split("\\|");
		System.out.println(array);
		String signature = MerchantSignVerify
		.merchantSignData_ABA("TranAbbr=DPER|Merc_id=100731200000364308620100918105320|MercDtTm=20100918122551|TermSsn=000000000288|OAcqSsn=|OSttDate=|MercCode=660508120000101|TermCode=00000000|TranAmt=10.00|Remark1=|Remark2=|MercUrl=http://203.0.113.10:26110/ips/OSPDB203230.dow|");
		System.err.println("signature="+signature);
	}
	

}
