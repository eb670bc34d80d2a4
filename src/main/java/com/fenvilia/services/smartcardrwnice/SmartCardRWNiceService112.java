/*
 * Adds the SmartCardRWNiceService112 interface with no new members; behaviour is inherited
 * unchanged.
 */
package com.fenvilia.services.smartcardrwnice;

public class SmartCardRWNiceService112 extends SmartCardRWNiceService111 implements jpos.services.SmartCardRWNiceService112 {
}
