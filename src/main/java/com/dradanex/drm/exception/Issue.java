package com.dradanex.drm.exception;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.MissingResourceException;

/**
 * Extends Throwable directly, so it is checked and never caught by catch (Exception).
 */
public class Issue extends Throwable 
	implements Serializable {  
	
	private static final long serialVersionUID = 8219549871298769200L;
	protected int errorCode;
	
	/**
	 * Constructors without a code leave errorCode 0, which makes isThrownMessage false.
	 */
	public Issue() {
		super();
	}
	
	/**
	 * @param message if the error code is neither 0 nor 200 and it starts 
	 * with '<' or length() > 80 or contains "Exception", then it is 
	 * treated as self-thrown and replaced by a generalized message
	 * @param cause
	 * @param errorCode
	 */
	public Issue(String message, Throwable cause, int errorCode) {
		super(message, cause);
		setErrorCode(errorCode);
	}
	
	public Issue(String message, int errorCode) {
		this(message, null, errorCode);
	}
	
	public Issue(Throwable cause, int errorCode) {
		this("", cause, errorCode);
	}

	public Issue(String message, Throwable cause) {
		super(message, cause);
	}

	public Issue(String message) {
		super(message);
	}

	public Issue(Throwable cause) {
		super(cause);
	}
	
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	
	public int getErrorCode() {
		return errorCode;
	}

	public String getGeneralizedMessage() {
		String msg = super.getMessage();
		if (msg == null) {
			msg = null;
		} else {
			if (isThrownMessage(msg)) {
				msg = generalizedMessage(errorCode);
			}
		}
		return msg;
	}
	
	/**
	 * subclass can override this method, invoke super.getLocalizedMessage() and 
	 * then invoke this.formatMessage(message, arguments...)
	 * @return localized problem message
	 */
	@Override
	public String getLocalizedMessage() {
		String msg = getGeneralizedMessage();
		return (msg == null ? null : getLocalizedMessageEx(msg));
	}
	
	/**
	 * <p>replacement places in <b>message</b> use ordinal: 
	 * <i>{0}</i>, <i>{1}</i>, ...<br>
	 * example of message: 
	 * <i><b>Error message:</b> title={0}, message={1}</i>
	 * 
	 * @param msg to receive arguments. It must not be null
	 * @param args
	 * @return the formatted message
	 */
	protected String formatMessage(String msg, Object... args) {
		
		// MessageFormat treats single quotes as escapes, so a literal apostrophe in a localized
		// text must be doubled.
		MessageFormat mf = new MessageFormat(msg);
		
		return mf.format(args);
	}
	
	protected boolean isThrownMessage(String msg) { 
		// Example: code 500 with a message starting "<html>" becomes "server.issue.500"; code 403
		// with the same message becomes "server.issue.other"; codes 0 and 200 are never replaced.
		return (errorCode != 0 && errorCode != 200) &&
				(msg.startsWith("<") || msg.length() > 80 || msg.contains("Exception"));
	}

	protected String getLocalizedMessageEx(String msg) {
		String localizedMsg;
		try {
			localizedMsg = IssueResources.getInstance().getString(msg);
		} catch (MissingResourceException e) {
			// A key with no resource entry is shown as the key itself.
			localizedMsg = msg;
		}
		return localizedMsg;
	}

	protected String generalizedMessage(int errorCode) {
		String message;
		switch (errorCode) {
		case 404:
		case 500:
			message = "server.issue." + errorCode;
			break;
		default:
			message = "server.issue.other";
			break;
		}
		return message;
	}
	
}
