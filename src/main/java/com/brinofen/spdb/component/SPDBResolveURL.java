/*
 * Splits a "|"-separated Plain argument of key=value pairs into fields of the current message
 * body, returning 0 once every pair is stored and -1 if anything throws.
 */
package com.brinofen.spdb.component;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

public class SPDBResolveURL {

	private static String PARAMS_PLAIN = "Plain";

	private static int RETURNCODE_SUCCESS_0 = 0;

	private static int RETURNCODE_FAILURE_N1 = -1;

	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger("KT_SPDB.trc");
		HiETF rootEtf = msg.getETFBody();
		try {
			// 解析URL参数赋值给ETF
			String plain = HiArgUtils.getStringNotNull(args, PARAMS_PLAIN);
			String[] plains = plain.split("\\|");
			for (int i = 0; i < plains.length; i++) {
				// This splits on every "=", so "K=a=b" stores only "a"; a segment without "="
				// gives a one-element array.
				String[] root = plains[i].split("=");
				// 空值参数（如 "Key="）按空串处理
				rootEtf.setChildValue(root[0], root.length < 2 ? "" : root[1]);
			}

			return SPDBResolveURL.RETURNCODE_SUCCESS_0;
		} catch (Exception ex) {
			ex.printStackTrace();
			if (log.isErrorEnabled())
				log.error("浦发解析返回参数失败:", ex);
		}

		return SPDBResolveURL.RETURNCODE_FAILURE_N1;
	}

}
