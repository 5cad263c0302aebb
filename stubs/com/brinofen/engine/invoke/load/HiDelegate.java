// Stand-in for the transaction platform's declared configuration (the platform is not available here):
// the batch formats of one XML file.
package com.brinofen.engine.invoke.load;

import com.brinofen.atc.bat.HiBatchProcess;
import com.brinofen.atc.bat.HiDataNode;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class HiDelegate {

	private final Map<String, HiBatchProcess> childs = new HashMap<String, HiBatchProcess>();

	/** Each child element of the file's root is a format, named by its element name. */
	public HiDelegate(File file) throws DocumentException {
		SAXReader reader = new SAXReader();
		reader.setStripWhitespaceText(true);
		reader.setMergeAdjacentText(true);
		for (Element format : reader.read(file).getRootElement().elements()) {
			childs.put(format.getName(), new HiBatchProcess(new HiDataNode(format)));
		}
	}

	public Map<String, HiBatchProcess> getChildsMap() {
		return childs;
	}
}
