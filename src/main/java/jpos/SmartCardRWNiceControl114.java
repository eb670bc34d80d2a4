/*
 * Adds no methods, so it offers exactly what SmartCardRWNiceControl113 has.
 */
package jpos;

public abstract interface SmartCardRWNiceControl114
  extends SmartCardRWNiceControl113
{
}
