/*
 * Adds no methods; it only extends SmartCardRWKsNetControl110 one step further.
 */
package jpos;

public abstract interface SmartCardRWKsNetControl111
  extends SmartCardRWKsNetControl110
{
}
