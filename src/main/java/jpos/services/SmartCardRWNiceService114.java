package jpos.services;

/**
 * This interface defines methods to be implemented by developers
 * of vendor JavaPOS services for SmartCardRWNice devices.
 */
public interface SmartCardRWNiceService114 extends SmartCardRWNiceService113
{
}
