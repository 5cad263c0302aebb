// Stand-in for the transaction platform's batch format data node (the platform is not available here):
// the format is an XML template.
package com.brinofen.atc.bat;

import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.message.HiXmlETF;

import org.dom4j.Element;

public class HiDataNode {

	private final Element template;

	public HiDataNode(Element template) {
		this.template = template;
	}

	/**
	 * Copies the template under ROOT of the current message's PlainText head item, filling each
	 * empty leaf element from the ETF body value of the same name.
	 */
	public void process(HiMessageContext ctx) {
		HiMessage msg = ctx.getCurrentMsg();
		Element root = ((HiXmlETF) msg.getHeadItem("PlainText")).getNode();
		for (Element element : template.elements()) {
			root.add(fill(element.createCopy(), msg.getETFBody()));
		}
	}

	private static Element fill(Element element, HiETF body) {
		if (!element.elements().isEmpty()) {
			for (Element child : element.elements()) {
				fill(child, body);
			}
		} else if (element.getText().length() == 0 && body.get(element.getName()) != null) {
			element.setText(body.get(element.getName()));
		}
		return element;
	}
}
