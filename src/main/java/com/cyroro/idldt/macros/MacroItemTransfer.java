package com.cyroro.idldt.macros;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Drag and drop transfer type for macro items.
 * 
 */

class MacroItemTransfer extends ByteArrayTransfer {

	private static final MacroItemTransfer _instance = new MacroItemTransfer();
	
	private static final String TRANSFER_NAME = "IDLMacroItem";
	
	/**
	 * Registered once at class load. The name must match getTypeNames() so the type ID and name
	 * correspond.
	 */
	private static final int TRANSFER_ID = registerType(TRANSFER_NAME);
	
	/**
	 * Returns the singleton MacroItemTransfer instance.
	 */
	public static MacroItemTransfer getInstance() {
		return _instance;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.dnd.Transfer#getTypeIds()
	 */
	protected int[] getTypeIds() {
	   return new int[] { TRANSFER_ID };
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.dnd.Transfer#getTypeNames()
	 */
	protected String[] getTypeNames() {
	   return new String[] { TRANSFER_NAME };
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.dnd.ByteArrayTransfer#javaToNative(java.lang.Object, org.eclipse.swt.dnd.TransferData)
	 */
	protected void javaToNative(Object object, TransferData transferData) {
		// Whatever object is passed, only a one-byte marker is written. The item's data is not
		// carried in the transfer.
		super.javaToNative(new byte[] { 0x01 }, transferData);
	}
	
}
