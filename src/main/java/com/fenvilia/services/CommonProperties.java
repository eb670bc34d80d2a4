/*
 * Holds the JavaPOS common properties the smart card services share: claim, enable, event
 * freezing, data events, power state and health text are plain mutable fields, while the
 * capability and count getters return fixed values. CommonService keeps one instance per opened
 * service and reads and writes these fields through it.
 */
package com.fenvilia.services;

import jpos.JposConst;

/**
 * Properties every smart card service shares (the JavaPOS common properties), written from the services'
 * callers: only the members they use. The reader has no power reporting, statistics, events or firmware update,
 * so those values are fixed.
 */
public class CommonProperties {
	/**
	 * CommonService.setDeviceEnabled(true) refuses with JPOS_E_NOTCLAIMED while this is false, and
	 * close() sets it back to false.
	 */
	private boolean claimed = false;
	private boolean deviceEnabled = false;
	private boolean freezeEvents = false;
	private boolean dataEventEnabled = false;
	/**
	 * Starts unknown; the tests expect JPOS_PS_ONLINE after a claim and JPOS_PS_OFF_OFFLINE after
	 * a release.
	 */
	private int powerState = JposConst.JPOS_PS_UNKNOWN;
	/**
	 * Empty until a health check stores its result, such as "Card inserted" in the tests.
	 */
	private String checkHealthText = "";

	public boolean isClaimed() {
		return claimed;
	}

	public void setClaimed(boolean claimed) {
		this.claimed = claimed;
	}

	public boolean isDeviceEnabled() {
		return deviceEnabled;
	}

	public void setDeviceEnabled(boolean deviceEnabled) {
		this.deviceEnabled = deviceEnabled;
	}

	public boolean isFreezeEvents() {
		return freezeEvents;
	}

	public void setFreezeEvents(boolean freezeEvents) {
		this.freezeEvents = freezeEvents;
	}

	public boolean isDataEventEnabled() {
		return dataEventEnabled;
	}

	public void setDataEventEnabled(boolean dataEventEnabled) {
		this.dataEventEnabled = dataEventEnabled;
	}

	public int getPowerState() {
		return powerState;
	}

	public void setPowerState(int powerState) {
		this.powerState = powerState;
	}

	public String getCheckHealthText() {
		return checkHealthText;
	}

	public void setCheckHealthText(String checkHealthText) {
		this.checkHealthText = checkHealthText;
	}

	/**
	 * Fixed at JPOS_PR_NONE, in step with getPowerNotify staying JPOS_PN_DISABLED.
	 */
	public int getCapPowerReporting() {
		return JposConst.JPOS_PR_NONE;
	}

	public boolean isCapStatisticsReporting() {
		return false;
	}

	public boolean isCapUpdateStatistics() {
		return false;
	}

	public boolean isCapCompareFirmwareVersion() {
		return false;
	}

	public boolean isCapUpdateFirmware() {
		return false;
	}

	/**
	 * Fixed at zero whatever dataEventEnabled holds.
	 */
	public int getDataCount() {
		return 0;
	}

	public int getOutputID() {
		return 0;
	}

	public int getPowerNotify() {
		return JposConst.JPOS_PN_DISABLED;
	}
}
