/*
 * Computes a table-driven 32-bit CRC with the reflected polynomial 0xEDB88320: the constructor
 * fills a 256-entry table once, and computeChecksum then folds each input byte in with one table
 * lookup and an 8-bit shift.
 */
package unnamed;

import android.util.Log;

public final class Crc32Calculator {
	private long crcTable[];
	private static String TAG = "Crc32";
	public Crc32Calculator()
	{
		buildTable();
	}
	
	private void buildTable()
	{
		long poly = 0xEDB88320L;
		long crc;
		crcTable = new long[256];
		
		for (int i = 0; i < crcTable.length; i++)
		{
			crc = i;
			for (int j = 8; j > 0; j--)
			{
				if ((crc & 1) == 1)
					crc = (crc >> 1) ^ poly;
				else
					crc >>= 1;
				crc = 0xFFFFFFFFL & crc;
			}
			crcTable[i] = crc;
		}
	}
	
	
	public final  long computeChecksum(byte[] buf)
	{
		// Starts from 0 and applies no final inversion, so an empty array returns 0.
		long crc = 0;
		int b;
		try
		{
			for(int i = 0; i < buf.length; i++)
			{
				b = (byte)((buf[i] & 0xFF) ^ (crc & 0xFF));			
				b = b & 0xFF;			
				crc = crcTable[(int)b] ^ (crc >> 8);		
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "Compute checksum: Exception: " + e.getMessage());
		}
		return crc;
	}

}
