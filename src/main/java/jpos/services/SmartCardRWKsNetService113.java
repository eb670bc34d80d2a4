package jpos.services;

/**
 * This interface defines methods to be implemented by developers
 * of vendor JavaPOS services for SmartCardRWKsNet devices.
 */
public interface SmartCardRWKsNetService113 extends SmartCardRWKsNetService112
{
}
