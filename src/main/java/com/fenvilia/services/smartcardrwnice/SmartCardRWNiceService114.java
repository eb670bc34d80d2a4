/*
 * Adds the SmartCardRWNiceService114 interface with no new members; behaviour is inherited
 * unchanged.
 */
package com.fenvilia.services.smartcardrwnice;

public class SmartCardRWNiceService114 extends SmartCardRWNiceService113 implements jpos.services.SmartCardRWNiceService114 {
}
