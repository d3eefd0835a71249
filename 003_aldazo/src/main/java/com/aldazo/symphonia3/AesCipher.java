package com.aldazo.symphonia3;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES block cipher (original name "Aes") used for licence keys: 16-value blocks of
 * byte values held in shorts. Hands the block work on to the JDK's AES.
 */
public final class AesCipher
{
	private final Aes$AesData data = new Aes$AesData(this);
	private byte[] key;
	private Cipher encryptor;
	private Cipher decryptor;

	/** Takes the key material (len bytes: 16, 24 or 32). */
	public final void loadKey(byte[] inKey, int len)
	{
		key = new byte[len];
		System.arraycopy(inKey, 0, key, 0, len);
		data.Nkey = len / 4;
		data.Nrnd = data.Nkey + 6;
	}

	/** Sets up the key schedule; mode 1 = encrypt, 2 = decrypt, 3 = both. */
	public final void setKey(byte[] inKey, int len, int mode)
	{
		loadKey(inKey, len);
		data.mode = (byte)mode;
		try
		{
			SecretKeySpec spec = new SecretKeySpec(key, "AES");
			if ((mode & 1) != 0)
			{
				encryptor = Cipher.getInstance("AES/ECB/NoPadding");
				encryptor.init(Cipher.ENCRYPT_MODE, spec);
			}
			if ((mode & 2) != 0)
			{
				decryptor = Cipher.getInstance("AES/ECB/NoPadding");
				decryptor.init(Cipher.DECRYPT_MODE, spec);
			}
		}
		catch (GeneralSecurityException exc)
		{
			throw new IllegalStateException(exc.getMessage());
		}
	}

	public final void encrypt(short[] in, short[] out)
	{
		run(encryptor, in, out);
	}

	public final void decrypt(short[] in, short[] out)
	{
		run(decryptor, in, out);
	}

	private static void run(Cipher cipher, short[] in, short[] out)
	{
		byte[] block = new byte[16];
		for (int i = 0; i < 16; i++)
			block[i] = (byte)in[i];
		try
		{
			block = cipher.doFinal(block);
		}
		catch (GeneralSecurityException exc)
		{
			throw new IllegalStateException(exc.getMessage());
		}
		for (int i = 0; i < 16; i++)
			out[i] = (short)(block[i] & 0xFF);
	}
}
