/*
 * Adds no methods; it carries every SmartCardRWKsNetControl112 method forward unchanged.
 */
package jpos;

public abstract interface SmartCardRWKsNetControl113
  extends SmartCardRWKsNetControl112
{
}
