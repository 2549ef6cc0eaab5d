package com.lordevan.video;

/**
 * InvalidVideoException is thrown when a video file is invalid.
 */
public final class InvalidVideoException extends Exception{
	
	private String reason;
	
	public InvalidVideoException(String reason) {
		this.reason = reason;
	}
	
	/**
	 * Returns the detail message for this instance
	 * @return a String containing the detail message
	 */
	@Override
	public final String getLocalizedMessage() {
		// Throwable.toString() calls this, so the prefixed text shows there too.
		return "Invalid video file : " + reason;
	}
}
