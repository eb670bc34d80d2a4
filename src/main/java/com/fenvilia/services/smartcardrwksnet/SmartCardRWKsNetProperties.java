package com.fenvilia.services.smartcardrwksnet;

import com.fenvilia.services.smartcardrwnice.SmartCardRWNiceProperties;

/**
 * Properties for the KS_NET smart card reader. The KsNet services call the same members as the Nice ones, with the
 * same capability values and the same mode, slot and result fields, so they are the Nice reader's properties.
 */
public class SmartCardRWKsNetProperties extends SmartCardRWNiceProperties {
}
