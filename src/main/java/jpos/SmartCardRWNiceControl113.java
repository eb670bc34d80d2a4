/*
 * Adds no methods; it carries every SmartCardRWNiceControl112 method forward unchanged.
 */
package jpos;

public abstract interface SmartCardRWNiceControl113
  extends SmartCardRWNiceControl112
{
}
