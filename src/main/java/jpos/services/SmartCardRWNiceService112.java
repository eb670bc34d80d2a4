package jpos.services;

/**
 * This interface defines methods to be implemented by developers
 * of vendor JavaPOS services for SmartCardRWNice devices.
 */
public interface SmartCardRWNiceService112 extends SmartCardRWNiceService111
{
}
