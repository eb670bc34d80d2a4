/*
 * Adds only clearInputProperties, which declares JposException, to SmartCardRWKsNetControl19.
 */
package jpos;

public abstract interface SmartCardRWKsNetControl110
  extends SmartCardRWKsNetControl19
{
  public abstract void clearInputProperties()
    throws JposException;
}
