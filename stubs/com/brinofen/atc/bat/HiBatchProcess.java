// Stand-in for the transaction platform's batch format (the platform is not available here).
package com.brinofen.atc.bat;

public class HiBatchProcess {

	private final HiDataNode dataNode;

	public HiBatchProcess(HiDataNode dataNode) {
		this.dataNode = dataNode;
	}

	public HiDataNode getDataNode() {
		return dataNode;
	}
}
