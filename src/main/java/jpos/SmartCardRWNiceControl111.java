/*
 * Adds no methods; it only extends SmartCardRWNiceControl110 one step further.
 */
package jpos;

public abstract interface SmartCardRWNiceControl111
  extends SmartCardRWNiceControl110
{
}
