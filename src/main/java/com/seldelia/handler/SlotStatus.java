/*
 * Defines three card slot states: empty 0, inserted 1, ejected 2.
 */
package com.seldelia.handler;

public class SlotStatus {
	public static final int EMV_SLOT_EMPTY = 0;
	public static final int EMV_SLOT_INSERT = 1;
	public static final int EMV_SLOT_EJECT = 2;
}
