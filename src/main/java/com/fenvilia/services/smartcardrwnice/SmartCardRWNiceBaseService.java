/*
 * Exposes a smart card reader attached to an SPP_R215 printer as a UnifiedPOS service that talks
 * to the reader through queues. Each public claim overload records the bus and address, and then
 * the private claim checks them against the configured device. It then registers this service and
 * its response queue with readerRunnable and validates the printer. checkHealth and directIO put
 * PrintJob commands on inputQueue, and checkHealth then blocks on the response queue until a reply
 * arrives and turns its status bytes into text. A claim must succeed before release, and the
 * device must be enabled before checkHealth.
 */
package com.fenvilia.services.smartcardrwnice;

import com.fenvilia.printer.SPP_R215;
import com.fenvilia.services.CommonService;
import com.fenvilia.services.PrintJob;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jpos.JposConst;
import jpos.JposException;

abstract public class SmartCardRWNiceBaseService extends CommonService{
    private static final String TAG = SmartCardRWNiceBaseService.class.getSimpleName();
    /**
     * Unbounded queue of raw replies. It is handed to readerRunnable during claim, drained by
     * checkHealth and exposed to subclasses through getResponseQueue.
     */
    private final LinkedBlockingQueue<byte[]> responseQueue = new LinkedBlockingQueue<>();

    @Override
    public void claim(String deviceAddress, int timeout) throws JposException {
        // None of the three overloads uses its timeout argument, and the stored address is
        // compared with the configured one inside claim().
        address = deviceAddress;
        deviceBus = "Bluetooth";
        claim();
    }

    @Override
    public void claim(String ipAddress, int port, int timeout) throws JposException {
        // A network address is kept as the host and port joined by a colon, so the configured
        // address must use the same form to match.
        address = ipAddress + ":" + port;
        deviceBus = "Network";
        claim();
    }

    @Override
    public void claim(int timeout ) throws JposException {
        // USB leaves the address field as it was, because claim() skips the address comparison for
        // USB.
        deviceBus = "USB";
        claim();
    }

    private void claim() throws JposException {
        if (getClaimed()) {
            throw  new JposException(JposConst.JPOS_E_ILLEGAL, "This device is already claimed");
        }
        // Rejects a claim whose bus differs from the configured one, a non-USB claim whose address
        // differs, and a claim with no thread pool executor. For example, a Bluetooth claim on a
        // device configured for Network fails here.
        if (!deviceBus.equals(getDeviceBus()) || (!deviceBus.equals("USB") && !address.equals(getAddress())) || getThreadPoolExecutor() == null) {
            throw  new JposException(JposConst.JPOS_E_ILLEGAL, "This device cannot be claimed for exclusive access.");
        }
        // Connects the reader to this service and its response queue, which is the queue
        // checkHealth later waits on for replies.
        readerRunnable.setSmartCardRWNiceService(SmartCardRWNiceBaseService.this,responseQueue);

        if(!validateDevice()){
            readerRunnable.setSmartCardRWService(null,null);
            throw  new JposException(JposConst.JPOS_E_ILLEGAL, "This device cannot be claimed for exclusive access.");
        }
        // Claimed and online are set only after every check passes, so a failed claim leaves the
        // device unclaimed.
        getProperties().setClaimed(true);
        getProperties().setPowerState(JposConst.JPOS_PS_ONLINE);
    }

    @Override
    public void checkHealth(int level) throws JposException {
        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"The device is not enabled.");
        }
        if (level != JposConst.JPOS_CH_INTERNAL) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified health check level is not supported by the UnifiedPOS Service.");
        }
        try {
            // Queues a status request with job id -1, then waits on take() with no timeout. If no
            // reply arrives, the caller blocks until interrupted, and the interrupt is rethrown as
            // a JposException.
            inputQueue.put(new PrintJob(-1, getPrinter().getSCStatusData()));
            byte[] response = responseQueue.take();
            // Byte 3 is the reader status. For example, 0xFE arrives as -2, masks to 254 and maps
            // to the card-not-present text. Zero means success, so getResponseString is never
            // passed 0 from here.
            if (response[3] != 0) {
                // status byte is unsigned
                throw  new JposException(JposConst.JPOS_E_ILLEGAL, getResponseString(response[3] & 0xFF));
            } else {
                // Byte 4 is the card status, and its sign does not matter because
                // getCardStatusString only tests bits 0x03 and 0x08.
                getProperties().setCheckHealthText(getCardStatusString(response[4]));
            }
        } catch (InterruptedException e) {
            throw  new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
        }
    }

    @Override
    public void directIO(int command, int[] data, Object object) throws JposException {
        // Only command 0 is accepted, and object must be a byte array or the cast throws
        // ClassCastException. The read request is queued without waiting for any reply.
        if (command != 0x00) {
            throw  new JposException(JposConst.JPOS_E_ILLEGAL, "Command is invalid");
        }
        byte[] readData = (byte[])object;
        try {
            inputQueue.put(new PrintJob(-1, getPrinter().getSCReadData(readData)));
        } catch (InterruptedException e) {
            throw  new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
        }

    }

    @Override
    public void release() throws JposException {
        if (!getClaimed()){
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The application does not have exclusive access to the device.");
        }
        // Disables the device before dropping the claim and setting power to off-offline.
        setDeviceEnabled(false);
        getProperties().setClaimed(false);
        getProperties().setPowerState(JposConst.JPOS_PS_OFF_OFFLINE);
    }

    @Override
    protected boolean validateDevice() {
        // Only an SPP_R215 printer can host this reader. On success, the properties object is
        // handed to the printer through addSmartCardRWNice.
        if(!(getPrinter() instanceof SPP_R215)){
            return false;
        }
        ((SPP_R215) getPrinter()).addSmartCardRWNice((SmartCardRWNiceProperties)getProperties());
        return true;
    }

    @Override
    protected SmartCardRWNiceProperties createProperties() {
        return new SmartCardRWNiceProperties();
    }

    protected BlockingQueue<byte[]> getResponseQueue(){
        return this.responseQueue;
    }

    /**
     * Bit 0x08 is card presence. The two low bits give the power: 01 5V, 02 3V, 03 1.8V.
     * Example: 0x0A gives "Power supply = 3V\nCard inserted".
     */
    private String getCardStatusString(int status){
        StringBuffer sb = new StringBuffer();
        // When the two low bits are 00, no power line is added, so 0x08 yields only "Card
        // inserted".
        if ((status & 0x03) == 0x1){
            sb.append("Power supply = 5V\n");
        }else if ((status & 0x03) == 0x2) {
            sb.append("Power supply = 3V\n");
        }else if ((status & 0x03) == 0x3) {
            sb.append("Power supply = 1.8V\n");
        }
        if ((status & 0x08) == 0x8){
            sb.append("Card inserted");
        }else {
            sb.append("Card not inserted");
        }
        return sb.toString();
    }

    protected String getResponseString(int resposeCode){
        String returnText = "";
        // Codes 0x07 to 0x0A and 0x15 fall through to the same text, and any code not listed, such
        // as 0x04, returns "Unknown status".
        switch (resposeCode){
            case 0x00:
                returnText = "Command successful.";
                break;
            case 0x01:
                returnText = "Wrong command length.";
                break;
            case 0x02:
                returnText = "The reader detects an excessive current. The card is powered off.";
                break;
            case 0x03:
                returnText = "The reader detects a defective voltage. The card is powered off.";
                break;
            case 0x07: //without break
            case 0x08: //without break
            case 0x09: //without break
            case 0x0A: //without break
            case 0x15:
                returnText = "The byte displayed is invalid.";
                break;
            case 0xB0:
                returnText = "The reader is in EMV mode and the T=1 message sent by the card is too long. The buffer is limited to 254 bytes under the T=1 protocol.";
                break;
            case 0xBD:
                returnText = "Card protocol error during a T=1 exchange.";
                break;
            case 0xBE:
                returnText = "The APDU command length is wrong.";
                break;
            case 0xBB:
                returnText = "The reader has encountered a protocol error in the EMV mode (for example, erroneous first byte of the ATR, bad checksum (TCK) character, parity error, timeout during reception of the ATR, ATR is not EMVcompliant).";
                break;
            case 0xA2:
                returnText = "The card is short-circuiting. The card is powered off";
                break;
            case 0xA3:
                returnText = "The ATR is too long (the number of bytes is greater than 33).";
                break;
            case 0xF7:
                returnText = "The checksum byte (TCK) of the ATR is invalid (reader in PC/SC - ISO mode).";
                break;
            case 0xF8:
                returnText = "The first byte (TS) of the ATR is invalid (reader in PC/SC - ISO mode).";
                break;
            case 0xFD:
                returnText = "Parity error during a microprocessor exchange.";
                break;
            case 0xFE:
                returnText = "The card is not present or it is mute.";
                break;
            default:
                returnText = "Unknown status";
                break;
        }
        return returnText;
    }
}
