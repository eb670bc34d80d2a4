/*
 * Declares nothing new; it inherits every SmartCardRWKsNetControl111 method unchanged.
 */
package jpos;

public abstract interface SmartCardRWKsNetControl112
  extends SmartCardRWKsNetControl111
{
}
