package com.fenvilia.services;

/**
 * One block of bytes for the device: CommonService's writer takes it from inputQueue and sends it as it is.
 * The services pass -1 as the job number (a smart card command is no numbered print job); it is not kept.
 */
public class PrintJob {
	final byte[] data;

	public PrintJob(int jobId, byte[] data) {
		this.data = data;
	}
}
