package com.lordevan.video;

/**
 * EncoderException is thrown when there is a problem with the Encoder.
 */
public final class EncoderException extends Exception{

	private String reason;

	/**
	 * The reason is not passed to super, so getMessage() returns null; use getLocalizedMessage().
	 */
	public EncoderException(String reason) {
		this.reason = reason;
	}
	
	/**
	 * Returns the detail message for this Exception
	 * @return a String containing the detail message.
	 */
	@Override
	public final String getLocalizedMessage() {
		return "Failure to create encoder : " + reason;
	}
}
