/*
 * Adds no methods, so it offers exactly what SmartCardRWKsNetControl113 has.
 */
package jpos;

public abstract interface SmartCardRWKsNetControl114
  extends SmartCardRWKsNetControl113
{
}
