/*
 * Adds the SmartCardRWNiceService111 interface with no new members; behaviour is inherited
 * unchanged.
 */
package com.fenvilia.services.smartcardrwnice;

public class SmartCardRWNiceService111 extends SmartCardRWNiceService110 implements jpos.services.SmartCardRWNiceService111 {
}
