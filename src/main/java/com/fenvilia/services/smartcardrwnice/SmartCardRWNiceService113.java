/*
 * Adds the SmartCardRWNiceService113 interface with no new members; behaviour is inherited
 * unchanged.
 */
package com.fenvilia.services.smartcardrwnice;

public class SmartCardRWNiceService113 extends SmartCardRWNiceService112 implements jpos.services.SmartCardRWNiceService113 {
}
