package com.dradanex.drm.toolkit;

import com.dradanex.utils.StringUtil;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HashKit {
	/**
	 * Validity span in hours assumed when a token tail carries no encoded duration, so tokens
	 * built without prolong are checked against this span.
	 */
	public static final double INFINITE_HOURS_VALID = 1753152;
	private final double secondsPerHour = 3600;
	/**
	 * The digest is shared by every hashing method and guarded by synchronizing on it. getInstance
	 * may throw NoSuchAlgorithmException, which the constructor declares.
	 */
	private MessageDigest md = MessageDigest.getInstance("MD5");
	private String salt;
	
	/**
	 * builds a new object which can generate secure hash keys.<br> 
	 * It is best to use a unique value as the initial secret.<br> 
	 * A local filesystem path or other idiosyncratic system values seem to be a good starting point.
	 * 
	 * @param initialSecret a unique string that nobody can easily guess
	 */
	public HashKit(String initialSecret) throws NoSuchAlgorithmException {
		// The secret is digested once. digest() resets the digest, so later hashes start clean.
		md.update( StringUtil.getBytes(initialSecret, Charset.forName("UTF-8")) );
		// The salt is always 32 hex digits, because it is a 16 byte MD5 digest, and it is woven
		// into every parameter hash.
		salt = hexString(md.digest());
	}		
	
	/**
	 * creates a token valid for the given time span in hours without providing any parameters.<br>
	 * The given event is valid for the given timespan form the moment the token was created.
	 *  
	 * @param hoursValid the time,this this token claims to be valid in hours. Gan be a fractional number.
	 * @return a String that represents a 32 hex digit hash key followed by an 8 hex digit
	 * encoded rounded time fraction. 
	 * It's written as <code>{hash}{fraction}</code>
	 */
	public String createTimeValidToken(Double hoursValid) {
		// Null params count as an empty list, and no duration is appended, so the tail is always 8
		// hex digits.
		return createTimeValidToken(hoursValid, null, false);
	}
	
	/**
	 * creates a token valid for the given time span in hours.<br>
	 * The given event is valid for the given timespan form the moment the token was created. 
	 * The parameters you provide will become necessary to verify and validate while all parameters
	 * provided to this method are optional and when not provided get simply ignored.
	 * 
	 * @param hoursValid the time,this this token claims to be valid in hours. Gan be a fractional number.
	 * @param params (optional) anything that will be part of the token value as well<br>  
	 * @return a String that represents a 32 hex digit hash key followed by an 8 hex digit
	 * encoded rounded time fraction. 
	 * It's written as <code>{hash}{fraction}</code>
	 */
	public String createTimeValidToken(Double hoursValid, List<Object> params) {
		return createTimeValidToken(hoursValid,params,false);
	}
	
	/**
	 * creates a token valid for the given time span in hours.<br>
	 * The given event is valid for the given timespan form the moment the token was created. 
	 * The parameters you provide will become necessary to verify and validate while all parameters
	 * provided to this method are optional and when not provided get simply ignored.
	 * 
	 * @param hoursValid the time,this this token claims to be valid in hours. Gan be a fractional number.
	 * @param params (optional) anything that will be part of the token value as well<br>  
	 * @param withProlong set to true to append the hex encoded validity duration to the token
	 * @return a String that represents a 32 hex digit hash key followed by an 8 hex digit
	 * encoded rounded time fraction and, optionally, the encoded validity duration. 
	 */
	public String createTimeValidToken(Double hoursValid, List<Object> params, boolean withProlong) {
		long timeInSeconds = getTimeInSeconds();
		return createTimeValidTokenForTime(timeInSeconds, hoursValid, params, withProlong);
	}

	/**
	 * creates a token valid for the given time span in hours, starting from the time given as parameter.
	 * The parameters you provide will become necessary to verify and validate while all parameters
	 * provided to this method are optional and when not provided get simply ignored.
	 * 
	 * @param timeInSeconds the time which the time valid window starts with in seconds
	 * @param hoursValid the time,this this token claims to be valid in hours. Gan be a fractional number.
	 * @param params (optional) anything that will be part of the token value as well<br> 
	 * @param withProlong set to true to append the hex encoded validity duration to the token
	 * @return a String that represents a 32 hex digit hash key followed by an 8 hex digit
	 * encoded rounded time fraction and, optionally, the encoded validity duration.  
	 */
	public synchronized String createTimeValidTokenForTime(long timeInSeconds, Double hoursValid, List<Object> params, boolean withProlong) {
		// Null becomes an empty list so that addAll in makeTimeHash has a list to copy.
		if ( params == null ) {
			params = Arrays.asList();
		}
		// Index 0 holds the windows completed since the epoch. Index 1 holds the rounded seconds
		// into the current window, which is negative inside the very first window.
		int[] tokenSegments = getTimeSegmentsAndFractions(timeInSeconds, hoursValid);
		String tokenHash = makeTimeHash(tokenSegments[0], tokenSegments[1], params);
		// Negative fractions still take 8 digits in two's complement, e.g. -5 becomes "fffffffb".
		// Validators parse it through Long and intValue to get -5 back.
		tokenHash += paddedIntegerToHex(tokenSegments[1]);
		// A duration is only appended outside the first window and for a non-negative fraction, so
		// first-window tokens stay 8 digits long.
		if ((withProlong) && (tokenSegments[0] > 0) && (tokenSegments[1] >= 0)) {
			// The whole hours are truncated to 8 hex digits. For 1.5 hours this is "00000001".
			int wholeHours = Double.valueOf(hoursValid.doubleValue()).intValue();
			tokenHash += paddedIntegerToHex(wholeHours);
			// The fractional hours are stored in billionths, rounded, and always stay below 2^31.
			// For 1.5 hours 500000000 becomes "1dcd6500". A zero fraction is omitted, which leaves
			// a 16 digit tail.
			int fractionalHours = Double.valueOf(hoursValid.doubleValue() % 1 * 1000000000 + 0.5).intValue();
			if (fractionalHours > 0) {
				tokenHash += paddedIntegerToHex(fractionalHours);
			}
		}
		
		return tokenHash;
	}
	
	
	/**
	 * validates a valid hash-token input against whatever parameters where used to generate it in the first place. 
	 * This is exactly the same as <code>validateTimeValidToken(String,Double,List)</code> without any parameters attached.
	 * @param token an exact token presented to check the validity. any token which doesn't fit exactly will return false  
	 * @param hoursValid the time, this token claims to be valid <b>total</b> in hours. Gan be a fractional number.
	 * @return whether this input token is the hash and validity time exactly equivalent to what what generated by a linked signed generate method.
	 */
	public boolean validateTimeValidToken(String token, Double hoursValid) {
		return validateTimeValidToken(token, hoursValid, null);
	}
	
	
	/**
	 * validates a valid hash-token input against whatever parameters where used to generate it in the first place
	 * @param token an exact token presented to check the validity. any token which doesn't fit exactly will return false  
	 * @param params (optional) anything that will be part of the originally generated time valid token.
	 * @return whether this input token is the hash and validity time exactly equivalent to what what generated by a linked signed generate method.
	 */
	public boolean validateTimeValidToken(String token, List<Object> params) {
		// Requires a non-null token of at least 32 characters. The validity span comes from the
		// tail, not from the caller.
		String lockTail = token.substring(32);
		String lockHead = createAdjustedTimeValidSecret(lockTail, params);
		String lockHash = token.substring(0, 32);
		// An empty head from a malformed tail never equals a 32 digit hash, so it yields false.
		return lockHead.equals(lockHash);
	}
	
	/**
	 * validates a time validated token created to an exact hour.
	 * 
	 * @param token an exact parameter
	 * @param hoursValid the time, this token claims to be valid <b>total</b> in hours. Gan be a fractional number.
	 * @param params (optional) anything that will be part of the originally generated time valid token. 
	 * @return whether this input token is the hash and validity time exactly equivalent to what what generated by a linked signed generate method.
	 */
	public synchronized boolean validateTimeValidToken(String token, Double hoursValid, List<Object> params) {
		boolean dirtyCrop = false;
		// Only plain 40 digit tokens (hash plus fraction) are accepted here. Null or any other
		// length gives false.
		if ((token != null) && (token.length() == 40)) {
			// Parsing through Long and then intValue restores negative first-window fractions from
			// their 8 digit two's complement form.
			Integer rTimeFraction = Long.valueOf(token.substring(32), 16).intValue();
			String lockHead = createAdjustedTimeValidSecret(rTimeFraction, hoursValid, params);
			String lockHash = token.substring(0, 32);
			dirtyCrop = lockHead.equals(lockHash);
		}
		return dirtyCrop;
	}
	
	/**
	 * recreates the hash part of a token from its tail (the hex encoded rounded time fraction,
	 * optionally followed by the hex encoded validity duration) for the current time.<br>
	 * The parameters you provide will become necessary to verify and validate while all parameters
	 * provided to this method are optional and when not provided get simply ignored.
	 * 
	 * @param tokenTail the part of a token following its 32 hex digit hash (8, 16 or 24 hex digits).
	 * @param params (optional) anything that will be part of the originally generated time valid token.<br>
	 * @return the 32 hex digit hash, or an empty String if the tail is malformed or the token is outside a valid segment
	 */
	public synchronized String createAdjustedTimeValidSecret(String tokenTail, List<Object> params) {
		int tokenLength = 0;
		if ( tokenTail != null) {			 
			tokenLength = tokenTail.length();
		}
		String tokenHead = "";
		// Accepted tails are 8 digits (fraction), 16 (plus whole hours) or 24 (plus billionths).
		// Null, empty or any other length returns "".
		if ( Arrays.asList(8, 16, 24).contains( tokenLength) ) {
			Integer timeFraction = Long.valueOf(tokenTail.substring(0, 8), 16).intValue();
			double timeDiff;
			if (tokenLength > 8) {
				timeDiff = Integer.valueOf(tokenTail.substring(8, 16), 16).doubleValue();
				if (tokenLength > 16) {
					// This rebuilds the same hour value the generator split up, e.g. 1 +
					// 500000000/1e9 = 1.5.
					timeDiff += Integer.valueOf(tokenTail.substring(16), 16).doubleValue() / 1000000000.0D;
				}
			} else {
				timeDiff = INFINITE_HOURS_VALID; 
			} 
			tokenHead = createAdjustedTimeValidSecret(timeFraction, Double.valueOf(timeDiff), params);
		}
		return tokenHead;
	}
	
	/**
	 * recreates the hash part of a token from its rounded time fraction for the current time.<br>
	 * The parameters you provide will become necessary to verify and validate while all parameters
	 * provided to this method are optional and when not provided get simply ignored.
	 * 
	 * @param roundedFractions the rounded time fraction encoded in the token
	 * @param hoursValid the time,this this token claims to be valid in hours. Gan be a fractional number.
	 * @param params (optional) anything that will be part of the originally generated time valid token.<br>
	 * @return the 32 hex digit hash, or an empty String if the token is outside a valid segment
	 */
	public synchronized String createAdjustedTimeValidSecret(Integer roundedFractions, Double hoursValid, List<Object> params) {
		// Validation always uses the current time, so a token only matches while its window can
		// still be recomputed.
		long timeInSeconds = getTimeInSeconds();
		if (params == null) {
			params = Arrays.asList();
		}
		String adjustedSecret = "";
		int adjustedTimeSegments = getAdjustedTimeSegments(timeInSeconds, roundedFractions, hoursValid);
		// -1 marks a time outside any valid window, and then "" is returned.
		if (adjustedTimeSegments >= 0) {
			adjustedSecret = makeTimeHash(adjustedTimeSegments, roundedFractions, params);
		}
		return adjustedSecret;
	}
	
	/**
	 * @param timeInSeconds a time in seconds from unix time beginning
	 * @param hoursValid the time,this this token claims to be valid in hours. Gan be a fractional number.
	 * @return an int-Array representing the complete time segments of the timespan passed and
	 * the rounded fractions of the current segment in seconds (negative within the first segment)<br><br>
	 * <code><b>[&lt;the complete segments&gt;,&lt;the exact rounded fractions of the segments&gt;]</b></code>.<br>
	 * 
	 */
	protected int[] getTimeSegmentsAndFractions(Long timeInSeconds, Double hoursValid) {
		// This is the number of windows elapsed. At 9000 s with hoursValid 1 it is 9000/3600/1 =
		// 2.5.
		Double timeDiff = Long.valueOf(timeInSeconds.longValue()).doubleValue() / this.secondsPerHour / hoursValid;
		int timeSegments = Double.valueOf(timeDiff).intValue();
		// These are the seconds elapsed in the current window. For the example above, 0.5 * 3600 *
		// 1 = 1800.
		double majorFractions = timeDiff % 1.0D * this.secondsPerHour * hoursValid;
		// The value is rounded to 5 decimals and then truncated to whole seconds, so float noise
		// like 1799.999996 still gives 1800.
		int rimaryFractions = (int) (Double.valueOf(1.0E5D * majorFractions + 0.5D).longValue() / 100000L);
		// The sign marks the first window. At 1800 s with hoursValid 1 the result is [0, -1800].
		if (timeDiff < 1) {
			rimaryFractions = 0 - rimaryFractions;
		}
		return new int[] { timeSegments, rimaryFractions };
	}
	
	/**
	 * an adjust number of complete segments to a given rimary time fraction seconds.
	 * @param timeInSeconds a timestamp in seconds
	 * @param roundedFractions rounded fraction seconds to represent the time until the end of the a time-truncated segment in seconds
	 * @param hoursValid the time,this this token claims to be valid in hours. Gan be a fractional number.
	 * @return the amount of complete segment (-1 if it's outside a valid segment)
	 */
	protected int getAdjustedTimeSegments(Long timeInSeconds, Integer roundedFractions, Double hoursValid) {
		int timeSegments = -1;
		double tStamp = Long.valueOf(timeInSeconds.longValue()).doubleValue();
		long intStamp = Long.valueOf(timeInSeconds.longValue()).longValue();
		// A negative fraction only validates while the current time is still inside the first
		// window, and it maps to segment 0.
		if (roundedFractions.intValue() < 0) {
			if (tStamp / this.secondsPerHour / hoursValid < 1) {
				timeSegments = 0;
			}
		} else if (roundedFractions.doubleValue() / hoursValid <= this.secondsPerHour) {
			// Subtracting the fraction gives back the creation segment. Created at 9000 s ([2,
			// 1800]), the time 10000 s gives 8200/3600 = 2.28, so segment 2. At 12600 s it gives 3
			// and no longer matches, so a token lives one window length after creation.
			double adjDiff = Long.valueOf(intStamp - roundedFractions.longValue()).doubleValue() / this.secondsPerHour
					/ hoursValid;
			// Rounding to 5 decimals keeps exact multiples from dropping to the previous segment.
			Long longSegments = Double.valueOf(1.0E5D * adjDiff + 0.5D).longValue() / 100000L;
			timeSegments = longSegments.intValue();
		}
		return timeSegments;
	}
	
	protected long getTimeInSeconds() {
		return System.currentTimeMillis() / 1000L;
	}
	
	private String makeTimeHash(int timeSegments, int timeFractions, List<Object> parameters) {
		List<Object> hashParams = new ArrayList<Object>();
		// The order of segment, fraction and then params must be the same when generating and
		// validating.
		hashParams.add(Integer.valueOf(timeSegments));
		hashParams.add(Integer.valueOf(timeFractions));
		hashParams.addAll(parameters);
		return createParameterHash(hashParams);
	}


	/**
	 * create a hash key to check against a given set of parameters
	 * @param params a list of parameters that anonymously describe the call
	 * @return String representation of the hex digits of the MD5 digest for the parameters
	 */
	public String createParameterHash(List<Object> params) {
		// This locks the shared digest rather than the instance, so callers that are not
		// synchronized on the instance are serialized too.
		synchronized (this.md) {
			StringBuilder fullParameterString = new StringBuilder();
			this.md.reset();
			// Each digest() resets the digest, so every item is hashed alone, and the hex digests
			// are concatenated.
			for (Object item : params) {
				byte[] itemBytes = getStringBytes(item);
				this.md.update(itemBytes);
				fullParameterString.append(hexString(this.md.digest()));
			}
			this.md.update( getStringBytes( fullParameterString) );
			String parameterHash = hexString(this.md.digest());
			fullParameterString = new StringBuilder();
			// The 32 hash digits are interleaved with the 32 salt digits into 64 characters before
			// the final MD5.
			for (int i = 0; i < 32; i++) {
				fullParameterString.append(parameterHash.charAt(i));
				fullParameterString.append(this.salt.charAt(i));
			}
			this.md.update( getStringBytes(fullParameterString) );
			return hexString(this.md.digest());
		}
	}
	
	/**
	 * create a hash key to check against a given set of parameteres
	 * @param params A list of parameters that anonymously describe the call
	 * @return String representation of the hex digits of the MD5 digest for the parameters
	 */
	public String createPrimitiveParameterHash( List<Object> params ) {
		synchronized (this.md) {
			this.md.reset();
			// The items are fed back to back with no separator and no salt, so ["ab","c"] and
			// ["a","bc"] give the same hash.
			for (Object param : params) {
				this.md.update( getStringBytes(param) );
			}
			return hexString(this.md.digest());
		}
	}
	
	private static byte[] getStringBytes(Object s) {
		String str = null;
		// A null item becomes "null", so it hashes like the string "null".
		if ( s == null || s.getClass().isPrimitive() ) {
			str = String.valueOf(s);
		} else {
			str = s.toString();
		}
		return StringUtil.getBytes(str, Charset.forName("UTF-8"));
	}


	private String hexString(byte[] digest) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digest.length; i++) {
			// Adding 256 forces three digits, and the first is dropped. Byte 0x0a gives "10a",
			// which becomes "0a".
			sb.append(Integer.toString((digest[i] & 0xFF) + 256, 16).substring(1));
		}
		return sb.toString();
	}
	
	private String paddedIntegerToHex(int val) {
		// Positive values are zero padded to 8 digits, so 1800 gives "00000708". Negative ints
		// already have 8 hex digits.
		String hex = "0000000" + Integer.toHexString(val);
		return hex.substring(hex.length() - 8);
	}
}
