// Stand-in for the transaction platform's XML message node (the platform is not available here).
package com.brinofen.message;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/** A dom4j document whose root element is ROOT. */
public class HiXmlETF {

	private final Element root = DocumentHelper.createDocument().addElement("ROOT");

	public Element getNode() {
		return root;
	}
}
