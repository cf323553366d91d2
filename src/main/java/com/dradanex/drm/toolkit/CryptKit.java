package com.dradanex.drm.toolkit;

import com.dradanex.utils.Os;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * CryptKit encrypts and decrypts streams using DESede keys
 *
 */
public class CryptKit {

	private final byte[] iv = new byte[] { -78, 18, -43, -78, 68, 33, -61, -61 };
	private String algorithm;
	private String transformation;
	private Cipher cipher;
	private AlgorithmParameterSpec paramSpec;
	private SecretKeyFactory factory;


	/**
	 * Construct a CryptKit object for use with specified algorithm.
	 *
	 * @param algorithm needs to be DESede
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws NoSuchProviderException
	 */
	public CryptKit(String algorithm, String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
		this.algorithm = algorithm;
		this.transformation = transformation;
		cipher = Cipher.getInstance(this.transformation);
		paramSpec = new IvParameterSpec(iv);
		factory =  SecretKeyFactory.getInstance(this.algorithm);
	}

	/**
	 * Construct a CryptKit object for use with Triple DES algorithm.
	 *
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws NoSuchProviderException
	 */

	public CryptKit() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
		this("DESede", getTransformation());
	}


	/**
	 * Returns the transformation string for the current platform.
	 * <p/>
	 * Outside Android this is ECB with PKCS5 padding. On Android, API levels below 11
	 * use ECB without padding, newer ones ECB with PKCS7 padding.
	 *
	 * @return one of three possible transformation strings, "DESede / ECB / ..."
	 */

	private static String getTransformation() {
		if (!Os.isAndroid()) {
			return "DESede/ECB/PKCS5Padding";
		} else {
			return Os.getAndroidApiLevel() < 11 ? "DESede/ECB/Nopadding" : "DESede/ECB/PKCS7Padding";
		}
	}

	/**
	 * Read the input stream into a byte array, which we return.
	 *  wraps decryptStream.
	 *
	 * @see #decryptStream(String, java.io.InputStream, java.io.OutputStream)
	 * @param hCode content hash
	 * @param input InputStream that needs to be decrypted
	 * @return byte array holding the decrypted content
	 * @throws IOException when reading or decrypting the input fails
	 */
	public byte[] readAndDecryptContent(String hCode, InputStream input) throws IOException {

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		decryptStream(hCode, input, buffer);
		return buffer.toByteArray();

	}

	/**
	 * Given a password hash, and an InputStream, return a CipherInput Stream.
	 *
	 * @param hCode content hash
	 * @param input InputStream that needs to be decrypted
	 */
	public InputStream getDecryptedStream(String hCode, InputStream input) {
		CipherInputStream cin = null;

		try {
			cin = initDecryptStream(hexStringToDESedeByteArray(hCode), input);
		} catch (InvalidKeyException ke) {
			System.err.println("Invalid Key Error: " + ke.getMessage());
			System.err.println(24);
			try { input.close(); } catch (IOException ign) { }
		} catch (InvalidKeySpecException kse) {
			System.err.println("Invalid Key Spec Error: " + kse.getMessage());
			try { input.close(); } catch (IOException ign) { }
			cin = null;
		}

		return cin;
	}

	/**
	 * Given a password hash, an InputStream, and an OutputStream,
	 * copy the decrypted bytes from the input to the output.
	 * @param hCode content hash
	 * @param input stream that needs to be decrypted
	 * @param output
	 * @throws IOException when reading or decrypting the input fails
	 */
	public long decryptStream(String hCode, InputStream input, OutputStream output) throws IOException {
		long bytesDecrypted = 0;
		try {
			CipherInputStream cin = initDecryptStream(hexStringToDESedeByteArray(hCode), input);
			bytesDecrypted = copyStream(cin, output);
		} catch (InvalidKeyException ke) {
			System.err.println("Invalid Key Error: " + ke.getMessage());
			System.err.println(24);
		} catch (InvalidKeySpecException kse) {
			System.err.println("Invalid Key Spec Error: " + kse.getMessage());
		} finally {
			try { input.close(); } catch (IOException ign) { }
		}

		return bytesDecrypted;
	}



	/**
	 * Given a byte array, encrypt it, and write the bytes to the output stream.
	 *  wraps encryptStream.
	 *
	 * @see #encryptStream(String, java.io.InputStream, java.io.OutputStream)
	 * @param hCode content hash
	 * @param content byte array that needs to be encrypted
	 * @param output stream to write the encrypted byte array to
	 */
	public void writeAndEncryptContent(byte[] content, String hCode, OutputStream output)
		throws IOException {

		ByteArrayInputStream byteIn = new ByteArrayInputStream(content);
		encryptStream(hCode, byteIn, output);
	}

	/**
	 * Given a password hash, an InputStream, and an OutputStream,
	 * copy the encrypted bytes from the input to the output.
	 *
	 * @param hCode content hash
	 * @param input stream that needs to be encrypted
	 * @param output stream to write the encrypted bytes to
	 */
	public long encryptStream(String hCode, InputStream input, OutputStream output) throws IOException {
		long bytesEncrypted = 0;
		try {
			CipherOutputStream cout = initEncryptStream(hexStringToDESedeByteArray(hCode), output);
			bytesEncrypted = copyStream(input, cout);
			cout.flush();
		} catch (InvalidKeyException ke) {
			System.err.println("Invalid Key Error: " + ke.getMessage());
			ke.printStackTrace();
		} catch (InvalidKeySpecException kse) {
			System.err.println("Invalid Key Spec Error: " + kse.getMessage());
		} finally {
			try { output.close(); } catch (IOException ign) { }
		}
		return bytesEncrypted;
	}

	/**
	 * Given a hex string, massage the result in to a form that
	 * can be turned back into a DESedeKeySpec
	 *
	 * @param hCode content hash
	 * @return properly massaged byte array
	 */
	public byte[] hexStringToDESedeByteArray(String hCode) {
		String localHex = hCode;
		int len = hCode.length();
		if (len < 48) {
			// the hash is repeated up to 48 digits
			for (int i = len; i < 48; i++) {
				localHex += hCode.charAt(i % len);
			}
		} else if (len > 48) {
			localHex = hCode.substring(0, 48);
		}

		BigInteger p1 = new BigInteger(localHex.substring(0, 16), 16);
		BigInteger p2 = new BigInteger(localHex.substring(16, 32), 16);
		BigInteger p3 = new BigInteger(localHex.substring(32), 16);

		ByteArrayOutputStream byteOut = null;
		DataOutputStream dataOut = null;
		try {
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			dataOut.writeLong(p1.longValue());
			dataOut.writeLong(p2.longValue());
			dataOut.writeLong(p3.longValue());
			dataOut.flush();
		} catch (IOException ign) {
		} finally {
			for (Closeable chain : Arrays.asList(dataOut, byteOut)) {
				if (chain != null) {
					try { chain.close(); } catch (IOException ign) { }
				}
			}
		}
		return byteOut.toByteArray();
	}


	private void initCipher(DESedeKeySpec descSpec, int mode) throws InvalidKeyException, InvalidKeySpecException {
		Key key = factory.generateSecret(descSpec);
		// CBC mode needs the IV parameter spec; if it is rejected, or for
		// other modes, the cipher is initialized without it.
		if (transformation.startsWith(algorithm + "/CBC/")) {
			try {
				cipher.init(mode, key, paramSpec);
				return;
			} catch (InvalidAlgorithmParameterException ign) { }
		}
		cipher.init(mode, key);
	}

	/**
	 * Add a cipher to the InputStream, which we return.
	 *
	 * @param phrase key bytes for the DESede key spec
	 * @param input the {@link java.io.InputStream} to apply the {@link CipherInputStream} to.
	 * @return CipherInputStream that has the cipher applied to it.
	 */
	private CipherInputStream initDecryptStream(byte[] phrase, InputStream input) throws
			InvalidKeyException, InvalidKeySpecException {

		DESedeKeySpec descSpec = new DESedeKeySpec(phrase);
		initCipher(descSpec, Cipher.DECRYPT_MODE);
		return new CipherInputStream(input, cipher);
	}


	/**
	 * Add a cipher to the OutputStream, which we return.
	 *
	 * @param phrase key bytes for the DESede key spec
	 * @param output the {@link java.io.OutputStream} to apply the {@link javax.crypto.CipherOutputStream} to.
	 * @return CipherOutputStream that has the cipher applied to it.
	 */
	private CipherOutputStream initEncryptStream(byte[] phrase, OutputStream output) throws InvalidKeyException, InvalidKeySpecException {

		DESedeKeySpec descSpec = new DESedeKeySpec(phrase);
		initCipher(descSpec, Cipher.ENCRYPT_MODE);
		return new CipherOutputStream(output, cipher);
	}

	/**
	 * Copy the contents of one stream to another
	 *
	 * @param input stream that needs to be re-written to another stream
	 * @param output stream to write the input stream to
	 */
	private long copyStream(InputStream input, OutputStream output) throws IOException {

		long bytesSent = 0;
		byte buf[] = new byte[1024];

		try {
			/**
			 * Run through the input stream, and dump it to the output stream,
			 * using the buffer as the IO channel.
			 */
			int len;
			while ((len = input.read(buf, 0, buf.length)) >= 0) {
				output.write(buf, 0, len);
				bytesSent += len;
			}
			output.flush();
		}
		/*
		 ***********************************************************************************************
		  if we get an I/O error, spit it to standard error.  the finally
		  bock will make sure we close out our streams.
		 ***********************************************************************************************
		 */
		catch (IOException e) {
			System.err.println("ChryptKit.copyStream: I/O Error: " + e.getMessage());
			throw e;
		}
		finally {
			for (Closeable chain : Arrays.asList(input, output)) {
				if (chain != null) {
					try { chain.close(); } catch (IOException ign) { }
				}
			}
		}

		return bytesSent;
	}

}
