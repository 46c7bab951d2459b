/*
 * Holds unrelated static helpers: a run-length penalty over a ByteMatrix, a combination count
 * built on binomial, external-storage queries and a cache-directory lookup, AES key derivation and
 * hex-input decryption, object identity formatting, insertion sort on a Vector, and hex encoding.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class CommonUtils {
	ArrayList				entries;
	int						level;
	int						depth;
	CommonUtils				left;
	CommonUtils				right;
	Options	mode;
	int						width;
	int						height;
	int						count;
	
	/**
	 * Scans rows when isHorizontal is true, otherwise columns, and scores runs of equal bytes. A
	 * run reaching length 5 adds 3, and each further equal cell adds 1, so a run of 7 scores
	 * 3+1+1=5. runLength restarts at every line, so runs never span two lines.
	 */
	public static int penaltyForRuns(final ByteMatrix matrix, final boolean isHorizontal) {
		final int dimension = (isHorizontal ? matrix.height : matrix.width);
		final int runDimension = (isHorizontal ? matrix.width : matrix.height);
		final byte[][] matrixRows = matrix.bytes;
		byte currentBit = -1;
		int penalty = 0;
		for (int i = 0; i < dimension; i++) {
			int runLength = 0;
			for (int j = 0; j < runDimension; j++) {
				final byte bit = isHorizontal ? matrixRows[i][j] : matrixRows[j][i];
				if (bit == currentBit) {
					runLength++;
					if (runLength == 5) {
						penalty += 3;
					} else if (runLength > 5) {
						penalty++;
					}
				} else {
					runLength = 1;
					currentBit = bit;
				}
			}
		}
		return penalty;
	}

	/**
	 * Walks each element except the last. For every value j below that element, it adds the number
	 * of ways the remaining total can be split over the later elements (a binomial). It subtracts
	 * splits where a later element would exceed selectedPosition. When initialGuess is set, it
	 * also subtracts for each j from 2 up while every earlier element was above 1. For example,
	 * with selectedPosition 10 and initialGuess false, {1,1} gives 0 and {2,1} gives 1.
	 */
	public static int countCombinations(final int[] validPositions, final int selectedPosition, final boolean initialGuess) {
		final int size = validPositions.length;
		int remaining = 0;
		for (final int i : validPositions) {
			remaining += i;
		}
		int value = 0;
		int narrowMask = 0;
		for (int i = 0; i < size - 1; i++) {
			narrowMask |= 1 << i;
			int j;
			for (j = 1; j < validPositions[i]; j++) {
				int canCur = binomial(remaining - j - 1, size - i - 2);
				if (initialGuess && narrowMask == 0 && remaining - j - (size - i - 1) >= size - i - 1) {
					canCur -= binomial(remaining - j - (size - i), size - i - 2);
				}
				if (size - i - 1 > 1) {
					int sum = 0;
					for (int k = remaining - j - (size - i - 2); k > selectedPosition; k--) {
						sum += binomial(remaining - j - k - 1, size - i - 3);
					}
					canCur -= (size - 1 - i) * sum;
				} else if (remaining - j > selectedPosition) {
					canCur--;
				}
				value += canCur;
				narrowMask &= ~(1 << i);
			}
			remaining -= j;
		}
		return value;
	}

	/**
	 * Computes C(x, y). It multiplies x downward to the larger of y and x−y, and divides by 1, 2
	 * and so on up to the smaller, interleaving the two so intermediates stay small. Each division
	 * is exact. For C(5,2): 5/1=5, then 5·4/2=10, and multiplying stops at 3.
	 */
	private static int binomial(int x, final int y) {
		int fx;
		int fy;
		int fxy;
		if (x - y > y) {
			fx = x - y;
			fy = y;
		} else {
			fx = y;
			fy = x - y;
		}
		fxy = 1;
		int divisor = 1;
		while (x > fx) {
			fxy *= x--;
			if (divisor <= fy) {
				fxy /= divisor++;
			}
		}
		while (divisor <= fy) {
			fxy /= divisor++;
		}
		return fxy;
	}

	/**
	 * Returns free space in KB as available blocks times block size divided by 1024. For example,
	 * 1000 blocks of 4096 bytes give 4000. It returns -1 when storage is not mounted, and 0 if
	 * StatFs throws.
	 */
	public static long availableExternalStorageKb() {
		long availSpace = 0L;
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			try {
				File sdDir = android.os.Environment.getExternalStorageDirectory();
				
					StatFs stat = new StatFs(sdDir.getPath());
					long blockSize = stat.getBlockSize();
					long availBlocks = stat.getAvailableBlocks();
					availSpace = availBlocks * blockSize / 1024L;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			availSpace = -1L;
		}
		return availSpace;
	}

	/**
	 * Prefers the app's own cache folder under external storage when it is mounted, and otherwise
	 * uses the internal cache directory. Missing directories are created before the absolute path
	 * is returned.
	 */
	public static String getCacheDirPath(Context context) {
		String cacheDirPath;
		File cacheDir;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheDirPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/Android/data/"
					+ context.getPackageName() + "/cache/";
			cacheDir = new File(cacheDirPath);
		} else {
			cacheDir = context.getCacheDir();
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir.getAbsolutePath();
	}

	/**
	 * encrypted is hex text with two characters per byte; integer division drops a trailing odd
	 * character. "0aff" becomes the bytes 0x0a and -1. The key comes from deriveAesKey on the seed
	 * bytes, and the plaintext is decoded with the platform default charset.
	 */
	public static String decryptAes(String seed, String encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] rawKey = deriveAesKey(seed.getBytes());
		byte[] enc = new byte[encrypted.length() / 2];
		for (int i = 0; i < enc.length; i++) {
			enc[i] = Integer.valueOf(encrypted.substring(i * 2, i * 2 + 2), 16).byteValue();
		}
		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] dec = cipher.doFinal(enc);
		return new String(dec);
	}

	/**
	 * Writes the simple class name and falls back to the part after the last dot of the full name
	 * when the simple name is empty, as with anonymous classes: pkg.Outer$1 becomes Outer$1. It
	 * then adds '{' and the identity hash in hex, leaving the brace for the caller to close.
	 */
	public static void appendObjectInfo(Object obj, StringBuilder buf) {
		if (obj == null) {
			buf.append("null");
		} else {
			String name = obj.getClass().getSimpleName();
			if ((name == null) || (name.length() <= 0)) {
				name = obj.getClass().getName();
				int end = name.lastIndexOf('.');
				if (end > 0) {
					name = name.substring(end + 1);
				}
			}
			buf.append(name);
			buf.append('{');
			buf.append(Integer.toHexString(System.identityHashCode(obj)));
		}
	}

	@SuppressWarnings("unchecked")
	public static void insertionSort(Vector A, Comparator comp) {
		int i, j, n;
		Object t;

		n = A.size();
		for (i = 1; i < n; i++) {
			t = A.elementAt(i);

			j = i - 1;
			while ((j >= 0) && (comp.compare(A.elementAt(j), t) > 0)) {
				A.setElementAt(A.elementAt(j), j + 1);
				j--;
			}
			A.setElementAt(t, j + 1);
		}
	}

	/**
	 * Paths that do not start with the external storage root are resolved under it. An empty path,
	 * or unmounted storage, gives false.
	 */
	public static boolean externalFileExists(String fileNameWithPath) {
		boolean fileExists = false;
		if (isExternalStorageMounted()) {
			if (!fileNameWithPath.equals("")) {
				String eStoragePath = Environment.getExternalStorageDirectory()
						.toString();
				File f = null;
				if (fileNameWithPath.startsWith(eStoragePath))
					f = new File(fileNameWithPath);
				else
					f = new File(eStoragePath + "/" + fileNameWithPath);
				fileExists = f.exists();
			}
		}
		return fileExists;
	}

	/**
	 * Produces a 128-bit key from a KeyGenerator driven by a SHA1PRNG seeded with the given bytes.
	 * decryptAes depends on the same seed yielding the same key bytes.
	 */
	public static byte[] deriveAesKey(byte[] seed)
			throws NoSuchAlgorithmException {
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
		sr.setSeed(seed);
		kgen.init(128, sr);
		SecretKey skey = kgen.generateKey();
		return skey.getEncoded();
	}

	/**
	 * Emits uppercase hex, two characters per byte with the high nibble first. The & 0xF after the
	 * shift strips sign extension, so {0x0A, -1} gives "0AFF". A null array gives "".
	 */
	public static String toHexString(byte[] buf) {
		if (buf == null) {
			return "";
		}
		String hexdigits = "0123456789ABCDEF";
		StringBuffer result = new StringBuffer(2 * buf.length);

		for (int i = 0; i < buf.length; i++) {
			int t = buf[i] >> 4 & 0xF;
			result.append(hexdigits.charAt(t)).append(hexdigits.charAt(buf[i] & 0xF));
		}

		return result.toString();
	}

	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	CommonUtils() {
	}
}
