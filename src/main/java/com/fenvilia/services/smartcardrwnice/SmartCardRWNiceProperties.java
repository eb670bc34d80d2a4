/*
 * Holds the smart card reader's UnifiedPOS properties and decodes received IC card frames into
 * them. Capability values, the interface mode, the transmission protocol and the transaction flag
 * are fixed, while the ISO/EMV mode, present sensor and slot have setters. parsingIcCardData reads
 * a frame's service code and first payload byte. It then stores a result code, and for most
 * outcomes the whole frame, in either the integrity fields or the IC card fields. Stored arrays
 * are kept and returned by reference.
 */
package com.fenvilia.services.smartcardrwnice;

import com.fenvilia.services.CommonProperties;

public class SmartCardRWNiceProperties extends CommonProperties{
    //Property
    private final boolean capCardErrorDetection = false;
    private final int capInterfaceMode = 4;
    private final int capIsoEmvMode = 3;
    private final int capSCPresentSensor = 0xE0000000;
    private final int capSCSlots = 0xE0000000;
    private final int capTransmissionProtocol = 3;

    private final int interfaceMode = 4;
    /**
     * Starts at 2 and changes only through setIsoEmvMode.
     */
    private int isoEmvMode = 2;
    private int scPresentSensor = 0;
    private int scSlot = 0;
    private final boolean transactionInProgress = false;
    private final int transmissionProtocol = 3;

    /**
     * The byte arrays start empty rather than null, so their getters return a zero-length array
     * before any data is stored.
     */
    private byte[] icCardStatus = new byte[]{};
    private int icCardDataResultCode = 0;
    private int IntegrityDataResultCode = 0;

    private byte[] parsedIntegrityData = new byte[]{};
    private byte[] parsedIcCardData = new byte[]{};

    public int getCapInterfaceMode() {
        return capInterfaceMode;
    }

    public int getCapIsoEmvMode() {
        return capIsoEmvMode;
    }

    public int getCapSCPresentSensor() {
        return capSCPresentSensor;
    }

    public int getCapSCSlots() {
        return capSCSlots;
    }

    public int getCapTransmissionProtocol() {
        return capTransmissionProtocol;
    }

    public int getInterfaceMode() {
        return interfaceMode;
    }

    public int getIsoEmvMode() {
        return isoEmvMode;
    }

    public void setIsoEmvMode(int isoEmvMode) {
        this.isoEmvMode = isoEmvMode;
    }

    public int getSCPresentSensor() {
        return scPresentSensor;
    }

    public void setSCPresentSensor(int scPresentSensor) {
        this.scPresentSensor = scPresentSensor;
    }

    public int getSCSlot() {
        return scSlot;
    }

    public void setSCSlot(int scSlot) {
        this.scSlot = scSlot;
    }

    public int getTransmissionProtocol() {
        return transmissionProtocol;
    }

    public boolean isCapCardErrorDetection() {
        return capCardErrorDetection;
    }

    public boolean isTransactionInProgress() {
        return transactionInProgress;
    }

    public byte[] getIcCardStatus() {
        return icCardStatus;
    }

    public void setIcCardStatus(byte[] icCardStatus) {
        this.icCardStatus = icCardStatus;
    }

    public int getReceivedIcCardDataResultCode() {
        return icCardDataResultCode;
    }

    public void setReceivedIcCardDataResultCode(int receivedIcCardDataResultCode) {
        this.icCardDataResultCode = receivedIcCardDataResultCode;
    }

    public int getReceivedIntegrityDataResultCode() {
        return IntegrityDataResultCode;
    }

    public void setReceivedIntegrityDataResultCode(int IntegrityDataResultCode) {
        this.IntegrityDataResultCode = IntegrityDataResultCode;
    }

    public byte[] getParsedIntegrityData() {
        return parsedIntegrityData;
    }

    public void setParsedIntegrityData(byte[] parsedIntegrityData) {
        this.parsedIntegrityData = parsedIntegrityData;
    }

    public byte[] getParsedIcCardData() {
        return parsedIcCardData;
    }

    public void setParsedIcCardData(byte[] parsedIcCardData) {
        // A null argument keeps the current array and overwrites its contents with zeros, so its
        // length is preserved; a 5-byte array, for example, becomes five zero bytes.
        if(parsedIcCardData == null){
            for (int i = 0 ; i < this.parsedIcCardData.length; i++){
                this.parsedIcCardData[i] =(byte) 0x00;
            }
            return;
        }

        this.parsedIcCardData = parsedIcCardData;
    }

    /**
     * Frame layout: byte 0 is skipped, bytes 1 and 2 are the module code, bytes 3 to 5 are
     * skipped, byte 6 is the service code and bytes 7 onward are the payload.
     */
    public void parsingIcCardData(byte[] receivedData){
        byte[] moduleCode = new byte[2];
        byte[] serviceCode = new byte[1];
        // The payload length is the total minus seven header bytes, so a 10-byte frame gives a
        // 3-byte payload starting at index 7. Fewer than seven bytes throw
        // NegativeArraySizeException here, and exactly seven bytes throw when downloadData[0] is
        // read.
        byte[] downloadData = new byte[receivedData.length - 7];

        int index = 1;
        for(int i =0 ; i < 2; i++){
            moduleCode[i] = receivedData[index];
            index++;
        }
        // three header bytes that are not evaluated here
        index += 3;
        // index is 6 here: it starts at 1, then adds 2 module bytes and 3 skipped bytes.
        serviceCode[0] = receivedData[index];
        index++;

        for(int i =0 ; i < downloadData.length; i++){
            downloadData[i] = receivedData[index];
            index++;
        }

        // A first payload byte from 0x00 to 0x03 means success, and the service code picks the
        // target: 0x30 gives integrity code 5, 0x40 integrity code 6, 0x50 IC code 8 and anything
        // else IC code 1. Each case stores the whole frame, not just the payload.
        if ((downloadData[0] == 0x00) || (downloadData[0] == 0x01) || (downloadData[0] == 0x02) || (downloadData[0] == 0x03)) {
            if (serviceCode[0] == 0x30) {
                setReceivedIntegrityDataResultCode(5);
                setParsedIntegrityData(receivedData);
            } else if (serviceCode[0] == 0x40) {
                setReceivedIntegrityDataResultCode(6);
                setParsedIntegrityData(receivedData);
            } else if (serviceCode[0] == 0x50) {
                setReceivedIcCardDataResultCode(8);
                setParsedIcCardData(receivedData);
            } else {
                setReceivedIcCardDataResultCode(1);
                setParsedIcCardData(receivedData);
            }
        }else if (downloadData[0] == (byte) 0xFF) {
            // 0xFF sets IC code -1 and leaves the stored frame unchanged.
            setReceivedIcCardDataResultCode(-1);
        }else if (downloadData[0] == (byte) 0xF3) {
            // 0xF3 and 0xF4 map to IC codes 3 and 4. Any other first payload byte outside these
            // cases changes no state.
            setReceivedIcCardDataResultCode(3);
            setParsedIcCardData(receivedData);
        }else if (downloadData[0] == (byte) 0xF4) {
            setReceivedIcCardDataResultCode(4);
            setParsedIcCardData(receivedData);
        }
        // Overwrites the local payload copy with zeros before returning. The stored frame is a
        // separate array and is not affected.
        for(int i =0 ; i < downloadData.length; i++){
            downloadData[i] = (byte) 0x00;
        }
    }
}
