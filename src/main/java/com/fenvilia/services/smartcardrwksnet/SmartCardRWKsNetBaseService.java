package com.fenvilia.services.smartcardrwksnet;

import com.fenvilia.printer.SPP_R215;
import com.fenvilia.services.smartcardrwnice.SmartCardRWNiceBaseService;

/**
 * Base JavaPOS service for the KS_NET smart card reader. Claim, health check, directIO and release are the Nice
 * base's (the same reader commands); only the properties are the KS_NET reader's, registered with the printer as
 * such.
 */
public abstract class SmartCardRWKsNetBaseService extends SmartCardRWNiceBaseService {
	@Override
	protected boolean validateDevice() {
		if (!(getPrinter() instanceof SPP_R215)) {
			return false;
		}
		((SPP_R215) getPrinter()).addSmartCardRWKsNet((SmartCardRWKsNetProperties) getProperties());
		return true;
	}

	@Override
	protected SmartCardRWKsNetProperties createProperties() {
		return new SmartCardRWKsNetProperties();
	}
}
