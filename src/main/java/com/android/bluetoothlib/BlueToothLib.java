/*
 * Drives a Bluetooth serial-port receipt printer that also has a card reader. InitPort looks for
 * exactly one bonded device from a fixed name list, opens an RFCOMM socket on a Connect_Thread,
 * and then starts a Connected_Thread that keeps reading the socket. Each print call first runs
 * verifyStatus, a random challenge checked against a fixed reply table and retried once. It then
 * runs handshake, a status query that must answer ready, and writes ESC/POS bytes through
 * writeBytes. The caller and the reader thread share statusBuffer, statusReceived and
 * waitingForStatus: while waitingForStatus is true, a lone non-zero byte is stored as a status
 * reply; otherwise incoming bytes collect in crData as card track data for GetCRData. InitPort
 * must succeed before printing, and ClosePort tears everything down; failures come back as numeric
 * codes, not exceptions.
 */
package com.android.bluetoothlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.security.SecureRandom;
import java.util.Set;
import java.util.UUID;

/**
 * One instance holds at most one printer connection; connect stops any earlier threads before it
 * starts new ones, and the inner threads work directly on these instance fields.
 */
public class BlueToothLib {
	// Serial Port Profile UUID
	final static UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Fetched again from BluetoothAdapter.getDefaultAdapter() on every connect; Connect_Thread.run
	 * also uses it to stop discovery.
	 */
	BluetoothAdapter adapter = null;
    BluetoothDevice device = null;
    /**
     * Written by Connect_Thread: set when the socket is created, and nulled when connecting fails.
     * connect() polls it, and a non-null socket after that thread ends is the success signal.
     */
    BluetoothSocket socket = null;
    /**
     * Assigned by the Connected_Thread constructor and closed and nulled by its cancel; run and
     * write use them without null checks, so they are usable only while a connection is open.
     */
    InputStream inputStream = null;
    OutputStream outputStream = null;	
    private Connect_Thread connectThread = null;
    private Connected_Thread connectedThread = null;
	/**
	 * Loop condition of Connected_Thread.run; it is set true before that thread starts and false
	 * before cancel, so the loop stops after its current read.
	 */
	boolean connected = false;
    /**
     * Only index 0 ever receives a reply; handshake and verifyStatus fill the first 30 bytes with
     * 0xFF before each query so an old reply cannot satisfy a new check.
     */
    byte[] statusBuffer = new byte[255];
    /**
     * Both are set by the reader thread once a ';' to '?' track is complete; GetCRData needs both
     * to be true and clears both.
     */
    boolean msrDataReady = false;
    boolean msrEndFound = false;
    private boolean statusPending = false;
	/**
	 * Card reader text collected by the reader thread. After each read it is trimmed to the span
	 * from ';' to the first '?', and it is changed only while this instance's monitor is held.
	 */
	String crData = "";
	private boolean unusedFlag = false;
	/**
	 * Routes incoming bytes: true sends a single-byte reply to statusBuffer, false appends the
	 * bytes to crData. handshake and the print methods set it back to false when they finish.
	 */
	boolean waitingForStatus = false;
	private boolean pendingCheck = false;
    /**
     * Set true only after a successful connect and cleared by Connected_Thread.cancel; DoPrinting,
     * PrintBarCode and PrintBitMap return 101 while it is false, and InitPort returns 115 while it
     * is true.
     */
    boolean portOpen = false;
	private int unusedCounter = 0;
	
	/**
	 * 1 when the device model starts with the two-letter prefix tested in the constructor;
	 * PrintBitMap then sends the image through writeChunked instead of in one write.
	 */
	private int printerMode = 0; 
	/**
	 * Reused for every full 512-byte block in writeChunked; that method is synchronized, so two
	 * callers on this instance cannot fill it at the same time.
	 */
	private byte[] chunkBuffer = new byte[512];

	private boolean statusMatched = false;
	/**
	 * Set by the reader thread when a status byte arrives; it is cleared before each query and
	 * again after handshake takes a reply.
	 */
	boolean statusReceived = false;
	/**
	 * Encoding used for text and barcode data, chosen from the default locale in the constructor.
	 */
	private String charset;


	/**
	 * Picks printerMode from the device model and charset from the default locale's language: ja
	 * gives SJIS, while ko and every other language give EUC_KR.
	 */
	public BlueToothLib(){
			Log.i("BlueToothlib", " Get_Language");
			
			String model = Build.MODEL;
			
			// Build.MODEL must have at least two characters, because substring(0, 2) throws on
			// anything shorter.
			String lg_model = model.substring(0, 2); 
		
			if( "LG".equals(lg_model)){
				printerMode = 1;
			}else{
				printerMode = 0;
			}

			// 1: Korean, 2: Japanese
			int return_value = 0;
			Locale locale = Locale.getDefault();
			String language = locale.getLanguage();
			String country = locale.getCountry();
			int language_code;
			// Languages other than ko and ja fall back to code 1, so return_value, and with it
			// charset, is always set by the switches below.
			if(language.equals("ko"))
				language_code = 1;
			else if (language.equals("ja"))
				language_code = 2;
			else 
				language_code = 1;
			
			switch(language_code){
				case 1:
					return_value = 1;
				break;
				
				case 2:
					return_value = 2;
				break;
			}

			switch (return_value) {
				case 1:
					charset = "EUC_KR";  
					break;
				case 2:
					charset = "SJIS";
					break;
			}
			
			Log.i("BlueToothlib", charset);
	}
	
	/**
	 * Turns text with ESC | markup into ESC/POS bytes in charset, runs the status checks, and
	 * writes the bytes in one call. It returns 0, 111 when verifyStatus fails twice, or the first
	 * non-zero code from handshake or writeBytes.
	 */
	private int printText(String data)
	{
		String ReplaceData ="";
        byte[] byteData = null;
            
        Log.i("BlueToothlib", "Bluetooth Doprinting Start");
            
        // String.format turns a null argument into the text "null" instead of throwing.
        ReplaceData  = String.format("%s",data);
        // A backslash typed in the text becomes the escape of itself, so only the escapes made
        // below are decoded as commands.
        ReplaceData = ReplaceData.replace("\\", "\\5c");
        
        // Replace the ESC | control sequences with escaped ESC/POS command bytes
        ReplaceData = ReplaceData.replaceAll("\u001b[|]2C", "\\\\1b\\\\21\\\\20");                    
        ReplaceData = ReplaceData.replaceAll("\u001b[|]3C", "\\\\1b\\\\21\\\\10");  
        ReplaceData = ReplaceData.replaceAll("\u001b[|]4C", "\\\\1b\\\\21\\\\30");  

        // In each replacement string, every doubled backslash pair in the source becomes one
        // literal backslash, so for example ESC|bC ends up as the text \1b\45\01 for the decoding
        // loop below.
        ReplaceData = ReplaceData.replaceAll("\u001b[|]bC", "\\\\1b\\\\45\\\\01");
        ReplaceData = ReplaceData.replaceAll("\u001b[|]1uC", "\\\\1b\\\\2d\\\\01");
        
        // The alignment markups use the ASCII digits 0x30 to 0x32 as the ESC a argument, which
        // ESC/POS accepts in the same way as 0 to 2.
        ReplaceData = ReplaceData.replaceAll("\u001b[|]cA", "\\\\1b\\\\61\\\\31");
        ReplaceData = ReplaceData.replaceAll("\u001b[|]rA", "\\\\1b\\\\61\\\\32");
        ReplaceData = ReplaceData.replaceAll("\u001b[|]lA", "\\\\1b\\\\61\\\\30");
    
        ReplaceData = ReplaceData.replaceAll("\u001b[|]rvC", "\\\\1d\\\\42\\\\01");        
        
        // ESC|N expands to 15 escaped bytes that restore left alignment and turn off emphasis,
        // underline, print mode and reverse.
        ReplaceData = ReplaceData.replaceAll("\u001b[|]N", "\\\\1b\\\\61\\\\30\\\\1b\\\\45\\\\00\\\\1b\\\\2d\\\\00\\\\1b\\\\21\\\\00\\\\1d\\\\42\\\\00");
         
        ReplaceData = ReplaceData.replaceAll("\u001b[|]fP","\\\\1d\\\\56\\\\01");
        StringBuffer sb = new StringBuffer();
        
        // Decoding only shrinks the text, since each escape of three or six characters gives one
        // character, so the input length is always enough capacity.
        sb.ensureCapacity( ReplaceData.length() );
        
        // Decode the \xx and \\uxxxx escapes into characters
        int n = 0;
        int nn = 0;
        int prev = 0;
        int next = 0;
        // Each pass either decodes one escape at prev, copies the plain run up to the next
        // backslash, or copies the tail once no backslash is left.
        while( prev < ReplaceData.length() )
        {
            // Every backslash starts an escape (typed ones were escaped above): two hex digits, or
            // u and four hex digits. For example "\1b\21\20" becomes the three characters 0x1B, 0x21, 0x20.
            next = ReplaceData.indexOf( "\\", prev );
            
            if( next == prev )
            {            				
                // Reads the character after the backslash without a bounds check; every backslash
                // created above is followed by at least two hex digits.
                if( ReplaceData.charAt( next + 1 ) == 'u' )
                {
                    n = next + 2;
                    nn = next + 6;	                    
                }
                else
                {
                    n = next + 1;
                    nn = next + 3;
                }
                
                // Parses the hex digits between n and nn; for \5c that is "5c", which gives the
                // character 0x5C, the typed backslash again.
                sb.append( (char) Integer.parseInt( ReplaceData.substring( n, nn ), 16 ) );
                next = nn;
            }
            else if( next == -1 ){
            	sb.append( ReplaceData.substring( prev ) );
            	prev = ReplaceData.length();
            	continue;
        	}
            else
                sb.append( ReplaceData.substring( prev, next ) );
            
            prev = next;	            
                        
        }
        
        String decoded =  sb.toString(); 	        
	
        // If charset is not supported, getBytes throws before it assigns, so byteData keeps this
        // zero-filled array of the decoded length.
        byteData = new byte[decoded.length()];
        try {			
            byteData = decoded.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	

        // A first failed verifyStatus is retried once; a second failure returns 111 without
        // sending anything to the printer.
        int is_Status = verifyStatus();
      
        if(is_Status == 0){
        	
        	is_Status = handshake();
        	if(is_Status != 0)
        		return is_Status;
        	
        	Log.i("BlueToothlib", "Bluetooth Doprinting....1");
        		
    	    is_Status = writeBytes(byteData);
    	    
    	    if(is_Status != 0)
    	    	return is_Status;
    	        	
        }else{
        	if(verifyStatus() != 0){
        		waitingForStatus = false;
        		Log.e("BlueToothlib", "Bluetooth Doprinting Fail");
        		return 111;
        	}

        	is_Status = handshake();
        	if(is_Status != 0)
        		return is_Status;
		
        	Log.i("BlueToothlib", "Bluetooth Doprinting....2");
		
        	is_Status = writeBytes(byteData);
	    
        	if(is_Status != 0)
        		return is_Status;
        }
        
        // handshake has normally cleared this already; clearing it again makes sure later socket
        // reads go to crData.
        waitingForStatus = false;

        return 0;
	}
	
	/**
	 * Builds a barcode command: ESC a 0, GS H with the text position, GS w with Width, GS h with
	 * Height, then GS k with a type byte and a length byte, followed by the data in charset. It
	 * returns 200 when the data length does not fit the kind, 201 for an unknown kind, and
	 * otherwise the same status and write codes as printText.
	 */
	private int printBarcode(String data, long Kind, long Height, long Width, long Alignment, long TextPosition)
	{
	    Log.i("BlueToothlib", "Bluetooth PrintBarcode Start");
	        
	    // 18 bytes fit the longest header, used by the kind that needs two extra prefix bytes.
	    byte[] buff = new byte[18];	        
	  	        
	    int iLen = 0;	    
	       	    
	    // Length checks and the length byte count characters, not encoded bytes.
	    iLen = data.length();        
	    
	     buff[0] = 0x1b;	   
	     buff[1] = 'a';
	     buff[2] = 0x0;

	     // GS H n: HRI position
	     buff[3] = 0x1d;
	     buff[4] = 0x48;
	     // TextPosition selects the HRI position: -11 gives 0, -12 gives 1 and anything else gives 2.
	     if(TextPosition == -11)
	         buff[5] = 0;
	     else if(TextPosition == -12)
	         buff[5] = 1;
	     else
	         buff[5] = 2;
	        

	     buff[6] = 0x1d;
	     buff[7] = 0x77;
	     // Width and Height are cast to one byte each, so values above 255 wrap around; 258 is
	     // sent as 2.
	     buff[8] = (byte)Width;		    	     

	     buff[9] = 0x1D;
	     buff[10] = 0x68;
	     buff[11] =  (byte)Height;   
	     
	     buff[12] = 0x1d;
	     buff[13] = 0x6b;
	     
	     // Kind values 101 to 110, except 105, map to GS k type bytes between 65 and 73, and each
	     // kind has its own length rule on iLen. 105 and any other value return 201.
	     if(Kind == 101)
	     {
	         buff[14] = 65;
	         if(iLen < 11 || iLen > 12) return 200;
	     }
	     else if(Kind == 102)
	     {
	         buff[14] = 66;
	         if(iLen < 11 || iLen > 12) return 200;
	     }
	     else if(Kind == 103)
	     {
	         buff[14] = 68;
	         if(iLen < 7 || iLen > 8) return 200;
	     }
	     else if(Kind == 104)
	     {
	         buff[14] = 67;
	         if(iLen < 12 || iLen > 13) return 200;
	     }
	     else if(Kind == 106)
	     {
	         buff[14] = 70;
	         // This kind accepts only an even number of characters; "12345" returns 200.
	         if(iLen%2 != 0) return 200;
	     }
	     else if(Kind == 107)
	     {
	         buff[14] = 71;
	     }
	     else if(Kind == 108)
	     {
	         buff[14] = 69;
	         if(iLen > 15) return 200;
	     }
	     else if(Kind == 109)
	     {
	         buff[14] = 72;
	     }
	     else if(Kind == 110)
	     {
	         buff[14] = 73;
	         if(iLen > 20) return 200;
	     }
	     else
	     {
	         return 201;
	     }

	     int len;
	     
	     // Type 73 data gets the two bytes '{' 'B' in front, and the length byte counts them:
	     // "ABC123" gives a length byte of 8 and an 18-byte header.
	     if(buff[14] == 73)
	     {
	         buff[15] = (byte)(data.length() + 2);
	         
	     	 buff[16] = 0x7b;
	     	 buff[17] = 0x42;
	     	 len = 18;	     		             
	     }
	     else
	     {
	         // For the other types the header is 16 bytes and the length byte is the character
	         // count; Kind 103 with "1234567" gives 7.
	         buff[15] = (byte)iLen;
	         len = 16;
	     }
	     
	     byte[] encoded = null;
	     
	     try {			 
	         encoded = data.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
	     
	     // The command is the header followed directly by the encoded data, with no terminator.
	     byte[] outputData = new byte[encoded.length + len];
	     
	     for(int i=0; i< len; i++){
	    	 outputData[i] = buff[i];
	     }
	     
	     for(int i=0; i< encoded.length; i++){
	    	 outputData[i+len] = encoded[i];
	     }	    	
	    	 	     
	     // Same check, retry and write sequence as printText, using the barcode command bytes.
	     int state = verifyStatus();
	      
	     if(state == 0){
	    	 
	    	state = handshake();
	    	if(state != 0)
	    		return state;
	    		    	
	    	Log.i("BlueToothlib", "Bluetooth PrintBarcode....1");
	    	
	    	state = writeBytes(outputData);
	    	    
	    	if(state != 0)
	    		return state;
	    	        	
	     }else{
	    	 
	    	if(verifyStatus() != 0){
	    		waitingForStatus = false;
	    		Log.e("BlueToothlib", "Bluetooth PrintBarcode fail");
	    		return 111;
	    	}

	    	state = handshake();
	    	if(state != 0)
	    		return state;

	    	Log.i("BlueToothlib", "Bluetooth PrintBarcode....2");
		
	    	state = writeBytes(outputData);
	    
	    	if(state != 0)
	    		return state;    
	     }
	    
	    return 0;
	}
	
    // Sends the data in blocks of the chunk buffer size with a pause between blocks
    private synchronized int writeChunked(byte[] byteData){
        // Example: 1200 bytes with the 512-byte buffer give Cnt 2 and Remainder 176, so two full
        // blocks go out, then a 176-byte block.
        int Cnt = byteData.length / chunkBuffer.length;
        int Remainder = byteData.length % chunkBuffer.length;
        int status = 0;
        
        // Data of one block or less is sent whole with a 50 ms pause; larger data is copied block
        // by block into chunkBuffer.
        if(byteData.length <= chunkBuffer.length){
        	status = writeBytes(byteData);
        	SystemClock.sleep(50);
            return status;  
        }        

        for(int i= 0; i < Cnt ; i++){
        	
            for(int n=0; n< chunkBuffer.length; n++){
            	chunkBuffer[n] = byteData[n + i*chunkBuffer.length]; 
            }
            
            status = writeBytes(chunkBuffer);
            
            // Stops at the first failed block, so later blocks and the remainder are never sent.
            if(status != 0)
            	return status;
            SystemClock.sleep(60);
        }
        

        if(Remainder != 0){
        	
            // The remainder goes into a fresh array of exactly that size; sending chunkBuffer
            // would also send the old bytes left past the remainder.
            byte[] Last = new byte[Remainder];
            
            for(int n=0; n< Remainder; n++)
            	Last[n] = byteData[n + Cnt *chunkBuffer.length];
                
            status = writeBytes(Last);
            SystemClock.sleep(60);

            return status;
        }  
        
        // Reached when the length is an exact multiple of the block size; the last block's status
        // is returned.
        return status;
    }
    
    /**
     * Waits up to 100 ms on the Runtime object's monitor; a notify on that object or an interrupt
     * ends the wait early, and the interrupt is swallowed.
     */
    private static void pause(int i) {
		Runtime runtime = Runtime.getRuntime();
		synchronized (runtime) {
			try	{
				runtime.wait(100);
				return;
			} catch (InterruptedException e){				
				return;
			}
		}
	}
    
    /**
     * Stops any earlier threads and requires an enabled adapter (111 if there is none, 114 if it
     * is off). It then checks that exactly one bonded device has a name from the fixed list (112
     * for none, 113 for more) and connects to it. It returns 0 and opens the port on success, and
     * 111 on failure or timeout.
     */
    private synchronized int connect(){
    	
        Log.i("BlueToothlib", "Bluetooth connect Start");
        
        if(connectThread != null){ 
        	Log.i("BlueToothlib", "m_ConnectThread Not Null");
            connectThread.cancel();
            connectThread = null;
        
        }
        
        if(connectedThread != null){ 
        	Log.i("BlueToothlib", "mConnectedThread Not Null");
            // The reader thread is interrupted and its loop flag cleared, then given 100 ms before
            // cancel closes the streams it reads from.
            connectedThread.interrupt();
            
            connected = false;
            SystemClock.sleep(100);
            connectedThread.cancel();
            connectedThread = null;
        }


        adapter = BluetoothAdapter.getDefaultAdapter();
          

        if ( adapter == null  ){
        	Log.e("BlueToothlib", "m_BtAdapter Null");
            
        	return 111;
        }

        if (!adapter.isEnabled()) 
        {
        	Log.e("BlueToothlib", "Bluetooth is disable...trun on bluetooth.");
         	return 114;
        }  
        
        
        {	
        	Log.i("BlueToothlib", "Paired Check Start");
            boolean exist = false;
            boolean tooMany = false;
			
            int numOfPrinter = 0;
            Set<BluetoothDevice> pairedDevices = null;
            adapter = BluetoothAdapter.getDefaultAdapter();
            pairedDevices = adapter.getBondedDevices();

            // Devices with a null name are skipped, and names must match exactly, with case; the
            // first entry accepts two spellings.
            if (pairedDevices.size() > 0) {
            	for (BluetoothDevice bt : pairedDevices) { 
                	if (bt.getName() == null) continue; // a paired device whose name is not known
                	if (bt.getName().equals("Seoro") || bt.getName().equals("SEORO"))
                	{
                		Log.i("BlueToothlib", "Paired Check" + Integer.toString(numOfPrinter));
	                    numOfPrinter++ ;
	                    exist = true;
                	}
                	else if(bt.getName().equals("CHARGE"))
                	{
                		Log.i("BlueToothlib", "Paired Check" + Integer.toString(numOfPrinter));
	                    numOfPrinter++ ;
	                    exist = true;
                	}
                	else if(bt.getName().equals("SH2000"))
                	{
                		Log.i("BlueToothlib", "Paired Check" + Integer.toString(numOfPrinter));
	                    numOfPrinter++ ;
	                    exist = true;
                	}
                	else if(bt.getName().equals("KR3200"))
                	{
                		Log.i("BlueToothlib", "Paired Check" + Integer.toString(numOfPrinter));
	                    numOfPrinter++ ;
	                    exist = true;
                	} 
                	else if(bt.getName().equals("PSDv3b"))
                	{
                		Log.i("BlueToothlib", "Paired Check" + Integer.toString(numOfPrinter));
	                    numOfPrinter++ ;
	                    exist = true;
                	} 
                	else if(bt.getName().equals("Mobile"))
                	{
                		Log.i("BlueToothlib", "Paired Check" + Integer.toString(numOfPrinter));
	                    numOfPrinter++ ;
	                    exist = true;
                	} 
                	else if(bt.getName().equals("KIS2000"))
                	{
                		Log.i("BlueToothlib", "Paired Check" + Integer.toString(numOfPrinter));
	                    numOfPrinter++ ;
	                    exist = true;
                	} 
                }
            }else {
            	Log.e("BlueToothlib", "no Paired Printer");
            }
            
        	Log.i("BlueToothlib", "Paired Check End");
        	
            // Every bonded match is counted, so two listed devices paired at the same time make
            // the call fail with 113 instead of choosing one.
            if (numOfPrinter > 1){
            	tooMany = true;
            }

        	int result = 0;

        	// 프린터가 볼 수 없는 경우
        	if(!exist){            		 
        		result = 112;
        	}            		
        	// 연결 가능한 디바이스가 2개 이상인 경우
        	else if(tooMany){
        		result = 113; 
        	}

        	if(result != 0){
        		return result;
        	}
        }
        
        {
            // The second pass finds the device to connect to. The first pass already ensured there
            // is exactly one match, and the method returns inside the first matching iteration, so
            // exist never carries over to another device.
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            boolean exist = false;
            
            if (pairedDevices.size() > 0) {
            	for (BluetoothDevice bt : pairedDevices) { 
                	if (bt.getName() == null) continue; // a paired device whose name is not known
                	if (bt.getName().equals("Seoro") || bt.getName().equals("SEORO"))
                	{
                		exist = true;
                	}
                	else if(bt.getName().equals("CHARGE"))
                	{
                		exist = true;
                	}                
                	else if(bt.getName().equals("SH2000"))
                	{
                		exist = true;
                	}
                	else if(bt.getName().equals("KR3200"))
                	{
                		exist = true;
                	} 
                	else if(bt.getName().equals("PSDv3b"))
                	{
                		exist = true;
                	} 
                	else if(bt.getName().equals("Mobile"))
                	{
                		exist = true;
                	} 
                	else if(bt.getName().equals("KIS2000"))
                	{
                		exist = true;
                	} 

                	if(exist)         		    	
                	{
                		Log.e("BlueToothlib", "Bluetooth ConnectThread new ConnectThread(device)...");

                		connectThread = new Connect_Thread(bt);          
                        // Daemon threads do not keep the process alive if the caller never closes
                        // the port.
                        connectThread.setDaemon(true);
                        connectThread.start();
                           
                        // Polls 149 times at 50 ms, about 7.5 s. The thread ending with a socket
                        // means it connected; ending with a null socket means the connect failed.
                        int Timeout = 150; 
                        for (int i = 1; i < Timeout; i++) {  
                        	SystemClock.sleep(50);
                            if(!connectThread.isAlive() && socket != null)
                            {  
                                Log.i("BlueToothlib", "Bluetooth connect Try : " + Integer.toString(i));
                                Log.i("BlueToothlib", "Bluetooth connect success");
                                   
                                connectedThread = new Connected_Thread(socket);                                       
                                connectedThread.setDaemon(true);
                                // connected is set before start so the reader's loop runs from its
                                // first check.
                                connected = true;
                                connectedThread.start();   
                                   
                                portOpen = true;
                                                                                                                    
                                return 0;
                            }
                            
                            if(!connectThread.isAlive() && socket == null){
                                Log.e("BlueToothlib", "Bluetooth connect exception");
                                return 111;                                   
                            }                               
                        }  
                        
                        Log.e("BlueToothlib", "Bluetooth connect timeout");  

                    	// On timeout, closing the socket through cancel makes the connect call
                    	// still running in Connect_Thread fail, which ends that thread.
                    	if (connectThread != null) { 
                    		connectThread.cancel(); 
                    		connectThread = null; 
                        }
                    	
						return 111;                	
                	}
            	}
            }
        } 
        
        // Reached only if no bonded device matched in the second pass, for example when the bonded
        // set changed after the first check.
        Log.e("BlueToothlib", "Bluetooth does not exist");
        return 111;
    }
    
    /**
     * Owns the open socket's streams: the constructor publishes them to the outer fields, run
     * reads all the time, write sends, and cancel closes the streams and the socket.
     */
    class Connected_Thread extends Thread
    {        
		public Connected_Thread(BluetoothSocket socket) {
			Log.i("BlueToothlib",  "ConnectedThread_Start");
			
	        OutputStream tmpOut = null;
	        InputStream tmpIn = null;

            // If getting a stream throws, that field stays null; connect still starts the thread.
            try{	
                 tmpIn = socket.getInputStream();            	 
                 tmpOut = socket.getOutputStream();            	
            }catch(IOException e){
            	e.printStackTrace();
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
		}

		/**
		 * Each read asks for up to 50 bytes and blocks until data arrives; the chunk is treated as
		 * a status reply or as card data, depending on waitingForStatus when it arrives.
		 */
		public void run() {   
			
			byte[] buffer = new byte[255];
			int bytes = 0;
            
            while(connected){
    			try {                
    				Log.i("BlueToothlib", "Bluetooth Status Check");

    				// The buffer holds 255 bytes, but only 50 are requested, so one chunk never
    				// exceeds 50 bytes.
    				bytes = inputStream.read(buffer, 0, 50);           

    				if(waitingForStatus){
    					
    					// A single non-zero byte is the printer's status reply
    					if(bytes == 1){
    												
    						// While waiting for status, chunks longer than one byte and a zero
    						// byte are dropped and never reach crData.
    						if(buffer[0] != 0)	{	
    							statusBuffer[0] = buffer[0];
    							statusReceived = true;
    						}
    			        }
    					
    				}else if(!waitingForStatus){                    
    			                          
    				synchronized (BlueToothLib.this) { // GetCRData and ResetCRData wait for this read
    					// The chunk is decoded with the platform default charset, not with the
    					// print charset.
    					crData = crData + new String(buffer, 0 , bytes); 
    					
    					StringBuffer sb = new StringBuffer(); 
    					
    			        Log.i("BlueToothlib", crData );
    			        
    			        // Keep the card data from the ';' start sentinel up to the '?' end sentinel
    			        boolean bIsMark = false;
    			        boolean bEnd = false;

    			        // Keeps text from the first ';' through the first '?' after it. Anything
    			        // before ';' is dropped, and so is anything after that '?'. For example
    			        // "x?;1234567890123?yy" becomes ";1234567890123?".
    			        for(int i = 0; i < crData.length(); i++)
    			        {
    			            if(crData.charAt(i) == ';')
    			            	bIsMark = true;
    			            if(bIsMark && crData.charAt(i) == '?')
    			                bEnd = true;
    			            if(bIsMark)
    			                sb.append(crData.charAt(i));
    			            if(bEnd)
    			            {
    			                msrEndFound = true;                
    			                break;
    			            }
    			        }

    			        // Storing the trimmed text lets the next chunk append to a track that is
    			        // still incomplete.
    			        crData = sb.toString();

    			        // A track is ready only when more than 12 characters, sentinels included,
    			        // are kept: ";12345678901?" has 13 and qualifies, ";123?" does not.
    			        if((crData.length() > 12) && msrEndFound)
    			            msrDataReady = true;  
    				}
						
    		    	} 


    			} catch (IOException e) {
    				// A read error is printed, and the loop tries again as long as connected is
    				// still true.
    				e.printStackTrace();						
    			}
    		}

    	}
    	
	      
    	public int write (byte [] buffer) // Sends data to the remote device; returns 1 on failure
        {  
             try   
             {    
            	  // Flushing after each write pushes the bytes out before the caller starts
            	  // waiting for a reply.
            	  outputStream.write(buffer);
            	  outputStream.flush(); 
            	  
                  return 0;
                  
             }
             catch (IOException e) 
             {     
            	 e.printStackTrace(); 
            	 
                 Log.i("BlueToothlib",  "Write IOException..");	
                  
                 return 1;
              
             }
        }
    	
        public void cancel()  // Shuts down the connection
        {  
        	Log.i("BlueToothlib", "Bluetooth close socket");
        	// portOpen is cleared first so the public methods turn away new work. Each stream and
        	// the socket is closed in its own try block, so one failure does not skip the rest.
        	portOpen = false;
        	
            connected = false;
           
            try   
            {  	 

                  if (inputStream != null) 
                  {  	 
                	  	
                	  Log.i("BlueToothlib", "Bluetooth m_InStream close");
                	  
                	  inputStream.close();	 
                	  inputStream = null; 
                  }  

             } 
             catch (IOException e) 
             {  
            	 
      			e.printStackTrace();						

             }  

             try   
             {  	   

                  if (outputStream != null) 
                  {  	 
                	  	
                	  Log.i("BlueToothlib", "Bluetooth m_OutStream close");

                	  outputStream.close();	  
                	  outputStream = null; 
                  }  

             }  
             catch (IOException e) 
             {  
            	 e.printStackTrace();						

             }  

             try   
             {  	
      
                  if (socket != null) 
                  {  	 
                	  Log.i("BlueToothlib", "Bluetooth m_BtSocket close");
                	  
                	  // Closing the Bluetooth socket also aborts a read blocked in run, which then
                	  // ends because connected is false.
                	  socket.close(); 
                	  socket = null; 
                  }  

             }  
             catch (IOException e) 
             {  
            	 e.printStackTrace();						
            	 
             }

        }  

        		
    }	
    
    /**
     * Synchronized on this instance, so writes made through this method do not interleave with
     * each other; connectedThread must exist, which means connect must have succeeded.
     */
    private synchronized int writeBytes(byte [] buff) {
    	
		return connectedThread.write(buff);
	}

	/**
	 * Opens the RFCOMM connection away from the caller's thread; connect() waits for it to finish
	 * and reads the result from the shared socket field.
	 */
	class Connect_Thread extends Thread {

		/**
		 * The socket for the serial port UUID is created right away on the caller's thread; if
		 * creation throws, socket stays null.
		 */
		public Connect_Thread(BluetoothDevice device) {
			BlueToothLib.this.device = device;

			Log.i("BlueToothlib", "Bluetooth ConnectThread ..");

			BluetoothSocket tmp = null;
	        	
			try {
				 tmp =   device.createRfcommSocketToServiceRecord(sppUuid);
				 Log.i("BlueToothlib", "Bluetooth Connection try");
				 
			} catch (IOException e) {
				e.printStackTrace();
		        Log.e("BlueToothlib", "Bluetooth Connecttion fail");
			}
			
			socket = tmp;
	       
		}
		
		 public void cancel() { // Shuts down the connection
			 
	        try   
	        {  
	            Log.i("BlueToothlib", "ConnectThread close socket"); 
	            
	            if (socket != null) 
	            {  	                
	          	      socket.close(); 
	          	      socket = null; 
	            }  

	         } 
	         catch (IOException e) 
	         {  
	        	 e.printStackTrace();
	         }  

		 }	

		public void run() {
			// Discovery is stopped first because an ongoing device scan slows down a connection
			// attempt.
			adapter.cancelDiscovery();
	 
            try {	
                    Log.i("BlueToothlib", "BlueToothlib connect  bluetooth socket");
                    // Blocks until the connection is made or fails.
                    socket.connect();
            } 
            catch (IOException connectException) 
            { 
            	connectException.printStackTrace();
            	
                // Unable to connect; close the socket
               
            	try {
			        	
            				// Nulling the socket tells connect() that this attempt failed.
            				if (socket != null) {
            		
            					socket.close();
            					socket = null;
            				}
            			
           			} catch (IOException closeException) 
           			{               					
           				closeException.printStackTrace();
           			}
            	Log.e("BlueToothlib", "BlueToothlib connection errors");  
            	return;
                
            } 
           Log.i("BlueToothlib", "BlueToothlib connection complete.");
        	
		}

	}

	// Requests the printer status: 18 means ready, 126 means wrong data
	private int handshake() {
        // Clears old replies so a byte from an earlier query cannot be taken as this one's answer.
        for(int i=0; i<30; i++)
            statusBuffer[i] = (byte)0xff;
        
        try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        // DLE EOT with argument 4, an ESC/POS real-time status request.
        byte[] outData = { 16, 4, 4 };
        
        statusReceived = false;
        statusPending = false;
        // Set before the write, so a fast reply goes to statusBuffer instead of being appended to
        // crData.
        waitingForStatus = true;

        // write returns 1 on an IOException, which handshake reports as 111.
        if (connectedThread.write(outData) == 1) {
        	waitingForStatus = false;
        	return 111;
        	
        }else{
	        int nloop = 0;
	
	        // Waits 20 × 100 ms, about 2 s. A reply other than 18 or 126 does not end the wait, so
	        // it runs out as 111; a reply of 0x12 is 18 and returns 0.
	        do{
	
	        	nloop++;
	
	            if(statusReceived && statusBuffer[0] == 18){
	            	waitingForStatus = false;
	            	statusReceived = false;
	            	return 0;
	            	
	            }else if(statusReceived && statusBuffer[0] == 126){
	            	waitingForStatus = false;
            		statusReceived = false;
            		return 203;
            	}
	
	            SystemClock.sleep(100);               
	
	        } while(nloop < 20);
	
	        waitingForStatus = false;
	        return 111;
        }
	}
	
	// Sends a random challenge byte and checks the printer's reply against a fixed table
	private int verifyStatus(){
        for(int i=0; i<30; i++){
            statusBuffer[i] = (byte)0xff;
        }
        
        try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        int n = 0;
        
        { 
        	// Draws from SecureRandom until n is between 33 and 126 and not 102; negative
        	// remainders from nextInt() are simply drawn again.
        	SecureRandom r = new SecureRandom();
        	boolean b = true; 
        	
        	while (b)
            {  
                n = (r.nextInt() % 127);            
                
                if(n > 32 && n < 127 && n != 102) 
                	b = false;
            }
        	
            // Sends DLE EOT followed by the challenge value.
            byte[] b2 = { 16, 4, (byte)n };
        	
            int result = connectedThread.write(b2);
            
            // A failed write returns write's code 1 directly, before any waiting.
            if (result != 0){
            	return result;
            }

	        statusMatched = false;
	        statusReceived = false;
	        statusPending = false;
	        // waitingForStatus is left true on return; handshake or the caller's failure path
	        // clears it.
	        waitingForStatus = true;
	        int nloop = 0;
	        
	        // Waits up to 20 × 100 ms for the reader thread to store a reply byte.
	        while (nloop < 20 && !statusReceived)
	        {
	
	            nloop++;
	            
	            SystemClock.sleep(100);       
	
	        }         	        	
        }  
        
        // No reply in time counts as a failed check.
        if(!statusReceived)
            return 1;
 
        
        // Each challenge value has one expected reply byte; a match sets statusMatched and returns
        // 0, and any other byte returns 1.
        switch(n)
        {
        case 32:
            if(statusBuffer[0] == 0x4c)
                statusMatched = true;
            
        	break;            
        case 33:
            if(statusBuffer[0] == 0x33)
                statusMatched = true;
        	break;            
        case 34:
            if(statusBuffer[0] == 0x5a)
                statusMatched = true;
        	break;
        case 35:
            if(statusBuffer[0] == 0x6d)
                statusMatched = true;
        	break;
        case 36:
            if(statusBuffer[0] == 0x63)
                statusMatched = true;
        	break;
        case 37:
            if(statusBuffer[0] == 0x40)
                statusMatched = true;
        	break;
        case 38:
            if(statusBuffer[0] == 0x78)
                statusMatched = true;
        	break;
        case 39:
            if(statusBuffer[0] == 0x56)
                statusMatched = true;
        	break;
        case 40:
            if(statusBuffer[0] == 0x32)
                statusMatched = true;
        	break;
        case 41:
            if(statusBuffer[0] == 0x4b)
                statusMatched = true;
        	break;
        case 42:
            if(statusBuffer[0] == 0x72)
                statusMatched = true;
        	break;
        case 43:
            if(statusBuffer[0] == 0x3c)
                statusMatched = true;
        	break;
        case 44:
            if(statusBuffer[0] == 0x37)
                statusMatched = true;
        	break;
        case 45:
            if(statusBuffer[0] == 0x42)
                statusMatched = true;
        	break;
        case 46:
            if(statusBuffer[0] == 0x79)
                statusMatched = true;
        	break;
        case 47:
            if(statusBuffer[0] == 0x39)
                statusMatched = true;
        	break;
        case 48:
            if(statusBuffer[0] == 0x62)
                statusMatched = true;
        	break;
        case 49:
            if(statusBuffer[0] == 0x50)
                statusMatched = true;
        	break;
        case 50:
            if(statusBuffer[0] == 0x2b)
                statusMatched = true;
        	break;
        case 51:
            if(statusBuffer[0] == 0x55)
                statusMatched = true;
        	break;
        case 52:
            if(statusBuffer[0] == 0x47)
                statusMatched = true;
        	break;
        case 53:
            if(statusBuffer[0] == 0x5c)
                statusMatched = true;
        	break;
        case 54:
            if(statusBuffer[0] == 0x06)
                statusMatched = true;
        	break;
        case 55:
            if(statusBuffer[0] == 0x7a)
                statusMatched = true;
        	break;
        case 56:
            if(statusBuffer[0] == 0x67)
                statusMatched = true;
        	break;
        case 57:
            if(statusBuffer[0] == 0x76)
                statusMatched = true;
        	break;
        case 58:
            if(statusBuffer[0] == 0x41)
                statusMatched = true;
        	break;
        case 59:
            if(statusBuffer[0] == 0x52)
                statusMatched = true;
        	break;
        case 60:
            if(statusBuffer[0] == 0x4e)
                statusMatched = true;
        	break;
        case 61:
            if(statusBuffer[0] == 0x22)
                statusMatched = true;
        	break;
        case 62:
            if(statusBuffer[0] == 0x7b)
                statusMatched = true;
        	break;
        case 63:
            if(statusBuffer[0] == 0x64)
                statusMatched = true;
        	break;
        case 64:
            if(statusBuffer[0] == 0x46)
                statusMatched = true;
        	break;
        case 65:
            if(statusBuffer[0] == 0x34)
                statusMatched = true;
        	break;
        case 66:
            if(statusBuffer[0] == 0x25)
                statusMatched = true;
        	break;
        case 67:
            if(statusBuffer[0] == 0x66)
                statusMatched = true;
        	break;
        case 68:
            if(statusBuffer[0] == 0x5F)
                statusMatched = true;
        	break;
        case 69:
            if(statusBuffer[0] == 0x20)
                statusMatched = true;
        	break;
        case 70:
            if(statusBuffer[0] == 0x74)
                statusMatched = true;
        	break;
        case 71:
            if(statusBuffer[0] == 0x07)
                statusMatched = true;
        	break;
        case 72:
            if(statusBuffer[0] == 0x4a)
                statusMatched = true;
        	break;
        case 73:
            if(statusBuffer[0] == 0x7d)
                statusMatched = true;
        	break;
        case 74:
            if(statusBuffer[0] == 0x6b)
                statusMatched = true;
        	break;
        case 75:
            if(statusBuffer[0] == 0x7c)
                statusMatched = true;
        	break;
        case 76:
            if(statusBuffer[0] == 0x57)
                statusMatched = true;
        	break;
        case 77:
            if(statusBuffer[0] == 0x6f)
                statusMatched = true;
        	break;
        case 78:
            if(statusBuffer[0] == 0x28)
                statusMatched = true;
        	break;
        case 79:
            if(statusBuffer[0] == 0x6c)
                statusMatched = true;
        	break;
        case 80:
            if(statusBuffer[0] == 0x3a)
                statusMatched = true;
        	break;
        case 81:
            if(statusBuffer[0] == 0x2c)
                statusMatched = true;
        	break;
        case 82:
            if(statusBuffer[0] == 0x5e)
                statusMatched = true;
        	break;
        case 83:
            if(statusBuffer[0] == 0x61)
                statusMatched = true;
        	break;
        case 84:
            if(statusBuffer[0] == 0x2a)
                statusMatched = true;
        	break;
        case 85:
            if(statusBuffer[0] == 0x59)
                statusMatched = true;
        	break;
        case 86:
            if(statusBuffer[0] == 0x3e)
                statusMatched = true;
        	break;
        case 87:
            if(statusBuffer[0] == 0x31)
                statusMatched = true;
        	break;
        case 88:
            if(statusBuffer[0] == 0x6a)
                statusMatched = true;
          	
        	break;
        case 89:
            if(statusBuffer[0] == 0x51)
                statusMatched = true;
        	break;
        case 90:
            if(statusBuffer[0] == 0x21)
                statusMatched = true;
        	break;
        case 91:
            if(statusBuffer[0] == 0x36)
                statusMatched = true;
        	break;
        case 92:
            if(statusBuffer[0] == 0x43)
                statusMatched = true;
        	break;
        case 93:
            if(statusBuffer[0] == 0x7e)
                statusMatched = true;
        	break;
        case 94:
            if(statusBuffer[0] == 0x2f)
                statusMatched = true;
        	break;
        case 95:
            if(statusBuffer[0] == 0x71)
                statusMatched = true;
        	break;
        case 96:
            if(statusBuffer[0] == 0x54)
                statusMatched = true;
        	break;
        case 97:
            if(statusBuffer[0] == 0x69)
                statusMatched = true;
        	break;
        case 98:
            if(statusBuffer[0] == 0x45)
                statusMatched = true;
        	break;
        case 99:
            if(statusBuffer[0] == 0x24)
                statusMatched = true;
        	break;
        case 100:
            if(statusBuffer[0] == 0x73)
                statusMatched = true;
        	break;
        case 101:
            if(statusBuffer[0] == 0x68)
                statusMatched = true;
       	
        	break;
        case 102:
            statusMatched = true;
        	break;
        case 103:
            if(statusBuffer[0] == 0x75)
                statusMatched = true;
        	break;
        case 104:
            if(statusBuffer[0] == 0x26)
                statusMatched = true;
        	break;
        case 105:
            if(statusBuffer[0] == 0x7f)
                statusMatched = true;
        	break;
        case 106:
            if(statusBuffer[0] == 0x77)
                statusMatched = true;
        	break;
        case 107:
            if(statusBuffer[0] == 0x70)
                statusMatched = true;
        	break;
        case 108:
            if(statusBuffer[0] == 0x27)
                statusMatched = true;
        	break;
        case 109:
            if(statusBuffer[0] == 0x53)
                statusMatched = true;
        	break;
        case 110:
            if(statusBuffer[0] == 0x38)
                statusMatched = true;
        	break;
        case 111:
            if(statusBuffer[0] == 0x65)
                statusMatched = true;
        	break;
        case 112:
            if(statusBuffer[0] == 0x23)
                statusMatched = true;
        	break;
        case 113:
            if(statusBuffer[0] == 0x4f)
                statusMatched = true;
        	break;
        case 114:
            if(statusBuffer[0] == 0x3f)
                statusMatched = true;
        	break;
        case 115:
            if(statusBuffer[0] == 0x4d)
                statusMatched = true;
        	break;
        case 116:
            if(statusBuffer[0] == 0x35)
                statusMatched = true;
        	break;
        case 117:
            if(statusBuffer[0] == 0x48)
                statusMatched = true;
       	
        	break;
        case 118:
            if(statusBuffer[0] == 0x5d)
                statusMatched = true;
        	break;
        case 119:
            if(statusBuffer[0] == 0x44)
                statusMatched = true;
        	break;
        case 120:
            if(statusBuffer[0] == 0x6e)
                statusMatched = true;
        	break;
        case 121:
            if(statusBuffer[0] == 0x5b)
                statusMatched = true;
        	break;
        case 122:
            if(statusBuffer[0] == 0x30)
                statusMatched = true;
        	break;
        case 123:
            if(statusBuffer[0] == 0x2d)
                statusMatched = true;
        	break;
        case 124:
            if(statusBuffer[0] == 0x3d)
                statusMatched = true;
        	break;
        case 125:
            if(statusBuffer[0] == 0x49)
                statusMatched = true;
        	break;
        case 126:
            if(statusBuffer[0] == 0x58)
                statusMatched = true;
        	break;
        case 127:
            if(statusBuffer[0] == 0x29)
                statusMatched = true;
        	break;
        default:
            
        	break;
        }

        if(statusMatched)
            return 0;
        else
            return 1;
	}
		
	/**
	 * Does nothing unless the port is open. Otherwise it waits about 1.2 s, then stops and closes
	 * the reader thread and any connect thread; portOpen is cleared by Connected_Thread.cancel.
	 */
	public void ClosePort() {	
		
		Log.i("BlueToothlib", "Bluetooth ClosePort");

        if (!portOpen)
            return;
        
        Log.i("BlueToothlib", "Bluetooth disconnect Start ");
        
        pause(100);
        SystemClock.sleep(1000);
        {
            if (connectedThread != null){    
            	connectedThread.interrupt();

            	// The loop flag is cleared before cancel so run stops rather than retrying after
            	// its read is aborted.
            	connected = false;
                pause(100);  
                connectedThread.cancel();
                connectedThread = null;
            }

            if(connectThread != null){  
            	connectThread.interrupt();

            	pause(100);
            	// This cancel closes the shared socket field, which is already null when the
            	// reader thread's cancel ran before it.
            	connectThread.cancel();
            	connectThread = null;
            }

            pause(100);  
            
            Log.i("BlueToothlib", "Bluetooth disconnect End ");            
        }    
	}

	
	public int DoPrinting(String data)   // Print Data
    {	    
        // Returns 101 when InitPort has not succeeded or the port was closed.
        if (!portOpen)
            return 101;
        
        return printText(data);
    }	
	
	public synchronized String GetCRData()   // Returns the card reader data once a complete track has been read
	{	    
		String result = "";
						        
		// Runs under the same monitor as the reader's append, so the text and flags are taken and
		// cleared together; returns "" when no complete track is waiting.
		if( (msrDataReady) && (msrEndFound) )
		{
			Log.i("BlueToothlib", "Bluetooth Msr Data Read");
			
			result = result + crData;
								    	                	
			crData = "";
			msrDataReady = false;
			msrEndFound = false;
		}
								
		return result;
	}
	
	public int InitPort() // Open Port
    {
        // Returns 115 while a connection is open, so a second InitPort never replaces a live
        // connection.
        if (portOpen)             	
            return 115;                
        
        return connect();
    }
	
	/**
	 * The arguments are passed through in order. The barcode is always printed left-aligned, so
	 * alignment is not used, and textPosition picks the HRI position.
	 */
	public int PrintBarCode(String data, long type, long height,long width, long alignment, long textPosition)
    {
        // Returns 101 when the port is not open; otherwise the arguments go unchanged to
        // printBarcode.
        if (!portOpen)
            return 101;
        
        return printBarcode(data,type, height, width, alignment, textPosition);
    }    

    /**
     * Decodes an image file, packs it as a 1-bit GS v 0 raster between alignment commands, and
     * sends it after the same status checks as text. It returns 106 if the file cannot be decoded,
     * 101 for a closed port or a non-positive size, and otherwise 0 or the first non-zero status
     * or write code.
     */
    public int PrintBitMap(String Filepath, int align)
    {
        if (!portOpen)
            return 101;    
	        
	    Log.i("BlueToothlib", "Bluetooth PrintBitmap Start");
	    
	    int  iResult = 0;
		
		Bitmap bitmap = BitmapFactory.decodeFile(Filepath);
												        
		if (bitmap == null){
			Log.e("BlueToothlib", "Bluetooth PrintBitmap null");
			return 106;
		}               
		
		int _width = bitmap.getWidth();
		int _height = bitmap.getHeight();
		// 3 bytes of alignment, 8 of GS v 0 header, whole bytes per row, 3 bytes of alignment after
		int len = ((_width + 7) / 8) * _height + 14;
		
		// Example: a 100 × 50 pixel image gives 13 bytes per row, 650 raster bytes and 664 bytes
		// in total.
		if(len <=0){
			Log.e("BlueToothlib", "Bluetooth PrintBitmap size under");
			return 101;
		}
		
		Log.i("BlueToothlib", "Bluetooth PrintBitmap size : " + len);
		
		byte output[] = new byte[len];
						
		// Algin :  배열 0 번째
	    //Alignment는 -1 --> 좌측 0
	    //Alignment는 -2 --> 가운데 1
	    //Alignment는 -3 --> 우측   2

	    switch (align)
	    {  	    
	    	// -2 centers the image, -3 aligns it right, and -1 or any other value aligns it left.
	    	case -2:
	    		output[0] = 0x1b;
	    		output[1] = 'a';
	    		output[2] = 0x1;
	    		break;
	    		
	    	case -3:
	    		output[0] = 0x1b;
	    		output[1] = 'a';
	    		output[2] = 0x2;
	    		break;
	    		
	    	case -1:
	    	default:
	    		output[0] = 0x1b;
	    		output[1] = 'a';
	    		output[2] = 0x0;
	    		break;
	    }

		// 배열  : 3번째	
		int k = 3;	        
		
		// Bytes per row, rounded up: a width of 100 gives 12, then 13 after the remainder check.
		long Width = (_width / 8);
	        
		if ((bitmap.getWidth() % 8) != 0)
		{
			Width++;
		}
	        
		output[k++] = 0x1d;		
		output[k++] = 'v';
		output[k++] = 0x30;
		output[k++] = 0x0;

		// Width and height are sent low byte first: 13 becomes 13, 0 and a height of 300 becomes
		// 44, 1.
		output[k++] = (byte)(Width & 0xff);
		output[k++] = (byte)(Width / 0x100);
		
		long Height = _height;
		
		output[k++] = (byte)(Height & 0xff);			     
		output[k++] = (byte)(Height / 0x100);	
	        
		if (output[0] > 0)
		{
            int notDot = 0;
            for (int y = 0 ; y < _height ; y++)
            {
            	int bitCount = 0;                
            	for (int x = 0 ; x < _width; x++)
            	{
            		// A pixel stays blank only when red, green and blue are all above 127; alpha
            		// is not looked at.
            		int pixel = bitmap.getPixel(x,y);
                 	int red = ((pixel & 0x00FF0000) >> 16);
                 	int green = ((pixel & 0x0000FF00) >> 8);
                 	int blue = (pixel & 0x000000FF);
                    
                    // Light pixels stay blank, all others become a dot
                    if (((red > 127) && (green > 127) && (blue > 127)))
                    {
                    	notDot = 0;
                    }
                    else
                    {
                    	notDot = 1;
                    }                    
                 
                	// The leftmost pixel of each group of 8 is the most significant bit: x = 9
                	// sets bit 6 of the row's second byte.
                	byte bit = (byte)(7 - x % 8);   		      		
                	// Because each bit is added once into a byte that starts at zero, the addition
                	// works like an OR.
                	output[k] += (byte)(notDot << bit);
                	               
                	// k moves to the next byte after every eighth pixel, and once more at the end
                	// of a row whose width is not a multiple of 8, so each row takes exactly Width
                	// bytes. For a width of 10, the first byte holds x 0 to 7 and the second holds
                	// x 8 and 9.
                	if (bitCount == 7)
                	{
                        k++;	                        
                        bitCount = 0;
                	}
                	else{
                	
                		bitCount++;
                	}               		                	
               	}
            	
            	if (bitCount != 0)
            		k++;	            	
            }
            
            // The trailing ESC a 0 restores left alignment after the image.
            output[k++] = 0x1b;
            output[k++] = 'a';
            output[k++] = 0x0;	                            
        }                
            
        // Same check, retry and write sequence as printText, using the image bytes.
        int checkStatus = verifyStatus();
        
        if(checkStatus == 0){
        	
	        iResult = handshake();
	        
	        if(iResult != 0)
	        	return iResult;      

        	Log.i("BlueToothlib", "Bluetooth PrintBitmap......1");
	        
	        // With printerMode 1 the image goes out in 512-byte blocks with pauses; otherwise it
	        // is written in one call.
	        if(printerMode == 1){
	        	
	        	iResult = writeChunked(output);
	        	
	        	if(iResult != 0)
	        		return iResult;
	        	
	        }else {
	              	
	        	iResult = writeBytes(output);
	        	
	        	if(iResult != 0)
	        		return iResult;
	        }
        	
        }else{

        	if(verifyStatus() != 0){
        		waitingForStatus = false;
        		Log.i("BlueToothlib", "Bluetooth PrintBitmap Fail");
        		return 111;
        	}
        	
        	iResult = handshake();
	        
	        if(iResult != 0)
	        	return iResult;   
	        
        	Log.i("BlueToothlib", "Bluetooth PrintBitmap......2");
        	
	        if(printerMode == 1){
	        	
	        	iResult = writeChunked(output);
	        	
	        	if(iResult != 0)
	        		return iResult;
	        	
	        }else {
	              	
	        	iResult = writeBytes(output);
	        	
	        	if(iResult != 0)
	        		return iResult;
	        }
        }
		
        // Only reached after a successful write, so this is 0.
        return iResult;	    	    
    }    

	/**
	 * Runs under the same monitor as the reader's append, so a chunk that arrives at the same time
	 * lands fully before or fully after the reset; the ready flags are not changed.
	 */
	public synchronized void ResetCRData() // Reset Data
	{    	
		crData = "";
	} 		
}
