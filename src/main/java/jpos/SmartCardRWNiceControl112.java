/*
 * Declares nothing new; it inherits every SmartCardRWNiceControl111 method unchanged.
 */
package jpos;

public abstract interface SmartCardRWNiceControl112
  extends SmartCardRWNiceControl111
{
}
