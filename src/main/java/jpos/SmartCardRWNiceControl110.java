/*
 * Adds only clearInputProperties, which declares JposException, to SmartCardRWNiceControl19.
 */
package jpos;

public abstract interface SmartCardRWNiceControl110
  extends SmartCardRWNiceControl19
{
  public abstract void clearInputProperties()
    throws JposException;
}
