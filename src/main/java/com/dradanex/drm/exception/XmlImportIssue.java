/*
 * Issue for a failed XML import whose message key may name a customer id or a version. That value
 * is appended to the logged message and kept as the one argument used when the key is localized.
 */
package com.dradanex.drm.exception;

public class XmlImportIssue extends Issue {

	private static final long serialVersionUID = 3227744823773219700L;
	private String oriMsg;
	private String msgParam;

	public XmlImportIssue(String message, String customerId, String version) {
		// buildMessage is static because it must build the message before super runs.
		super(buildMessage(message, customerId, version));
		initFields(message, customerId, version);
	}

	/**
	 * The checks run in order, so a key containing both words gets only the customer id; e.g. key
	 * bad.customerId with id 7 gives "bad.customerId : customerId={7}".
	 */
	private static String buildMessage(String message, String customerId, String version) {
		if (message.contains("customerId")) {
			message += " : customerId={" + customerId + "}";
		} else if (message.contains("version")) {
			message += " : version={" + version + "}";
		}
		return message;
	}

	private void initFields(String message, String customerId, String version) {
		oriMsg = message;
		if (message.contains("customerId")) {
			msgParam = customerId;
		} else if (message.contains("version")) {
			msgParam = version;
		}
	}

	@Override
	public String getGeneralizedMessage() {
		return (oriMsg == null) ? super.getMessage() : 
			   ((isThrownMessage(oriMsg)) ? generalizedMessage(errorCode) : oriMsg);
	}
	
	@Override
	public String getLocalizedMessage() {
		// Unless setErrorCode is called, the code stays 0, so isThrownMessage is false and the
		// localized text fills {0} with msgParam.
		return oriMsg == null ? super.getLocalizedMessage() : 
				isThrownMessage(oriMsg) ? 
				super.getLocalizedMessageEx(generalizedMessage(errorCode)) : 
				super.formatMessage(
						super.getLocalizedMessageEx(oriMsg), msgParam);
	}
}
