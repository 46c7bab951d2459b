/*
 * Checks a nine-digit registration code against a product code and device id, and extracts the
 * operating mode it carries. Both public methods derive the same keys from CRCs of the ASCII
 * device id and product code, unmask the numeric code with one of them and rotate it by a
 * device-dependent amount; validateRegistration then checks fixed letters and two check fields,
 * while getOperatingModeFromRegistration only reads the mode bit. The last mode decoded by either
 * method is kept in operatingMode and returned when decoding cannot proceed.
 */
package unnamed;

import android.util.Log;

import org.apache.http.util.EncodingUtils;

public final class RegistrationValidator {
    private static String TAG = "TPRegistration";
    private char[] PREFIX_CHARS = {'P', 'T', 'S'};
    private Crc32Calculator crc;
    private int operatingMode;

    public RegistrationValidator() {
        crc = null;
        operatingMode = 0;

        crc = new Crc32Calculator();
    }

    /**
     * Rotate a 28bit value right by the given number of bits.
     * @param value The 28bit value
     * @param nbits Number of bits to rotate by
     * @return The rotated value.
     */
    private static long rotateBits(long value, long nbits) {
        long retval = 0;
        for (long i = 0; i < nbits; i++) {
            // Moves bit 0 into bit 27 on each step, e.g. value 1 rotated by 1 becomes 134217728;
            // bits above 27 shift down into the 28-bit range, and nbits 0 returns the value
            // unchanged.
            retval = (value >> 1) | ((value & 1) << 27);
            value = retval;
        }
        return value;
    }

    /**
     * Determine the operating mode encoded in a registration code
     *
     * @param productCode  product identifier
     * @param deviceId  String id of device
     * @param regCode numeric registration code
     * @return The operating mode bit, or the last known mode if it cannot be determined.
     */
    public final int getOperatingModeFromRegistration(String productCode, String deviceId, String regCode) {
    	int retval = operatingMode;
        if ((deviceId == null) || (productCode == null) || (regCode == null)
                || (regCode.length() <= 0) || (deviceId.length() <= 0) || (productCode.length() <= 0)) {
            return retval;
        }

        try {
            byte[] deviceIdBytes = EncodingUtils.getAsciiBytes(deviceId);
            byte[] productCodeBytes = EncodingUtils.getAsciiBytes(productCode);

            long key1 = 0;
            long key2 = 0;
            long cs = 0;
            long tmp = 0;
            long packet = 0;

            if (crc != null) {
                key1 = crc.computeChecksum(deviceIdBytes);
                key2 = crc.computeChecksum(productCodeBytes);
                key2 ^= key1;
                // key2 is the two CRCs XORed and cut to 29 bits; key1 stays a full 32-bit CRC and
                // is reused for the rotation count.
                key2 = 0x1FFFFFFF & key2;

                packet = 0;
                try {
                    packet = Integer.parseInt(regCode);
                } catch (Exception exc) {
                }
                // A code that fails to parse, or parses to 0, leaves packet at 0 and returns the
                // last known mode.
                if (packet == 0) {
                    return retval;
                }
                // Removes the fixed offset, e.g. "123456789" gives 23456789, before XOR with key2
                // undoes the masking.
                packet -= 100000000;
                packet ^= key2;

                tmp = key1 & 15;
                cs = rotateBits(packet, tmp);

                // Reads bit 16 of the rotated value without checking the letters or check fields,
                // so any nonzero numeric code yields a mode of 0 or 1.
                operatingMode = (char) ((((cs >> 16) & 0x1f)) & 1);
                retval = operatingMode;
            }

        } catch (Exception e) {
            Log.d(TAG, "PTS_GetOperatingModeFromRegistration: " + e.getMessage());
            return retval;
        }

        return retval;
    }

    /**
     * Validate a registration code for a device
     *
     * @param productCode  product identifier
     * @param deviceId  String id of device
     * @param regCode numeric registration code
     * @param initOperatingMode must not be null
     * @return True if the device is registered. False otherwise.
     */
    public final  boolean validateRegistration(String productCode, String deviceId, String regCode, String initOperatingMode) {
        if ((deviceId == null) || (productCode == null) || (regCode == null) || (initOperatingMode == null)) {
            return false;
        }
        if ((regCode.length() <= 0) || (deviceId.length() <= 0) || (productCode.length() <= 0)) {
            return false;
        }

        boolean retval = false;

        try {
            byte[] deviceIdBytes = EncodingUtils.getAsciiBytes(deviceId);
            byte[] productCodeBytes = EncodingUtils.getAsciiBytes(productCode);

            long key1 = 0;
            long key2 = 0;
            long cs = 0;
            long tmp = 0;
            long packet = 0;
            char check = 0;

            if (crc != null) {
                key1 = crc.computeChecksum(deviceIdBytes);
                key2 = crc.computeChecksum(productCodeBytes);
                key2 ^= key1;
                key2 = 0x1FFFFFFF & key2;

                packet = 0;
                try {
                    packet = Integer.parseInt(regCode);
                } catch (Exception exc) {
                }
                if (packet == 0) {
                    return false;
                }
                packet -= 100000000;
                packet ^= key2;

                tmp = key1 & 15;
                cs = rotateBits(packet, tmp);

                // Layout of cs from bit 0 up: one parity bit, then five-bit fields holding S, a
                // check value, T, the mode field and P, each letter stored as its offset from 'A'
                // (P is 15, T is 19, S is 18).
                check = 0;
                check = (char) ((cs >> 21) & 0x1f);
                check += 'A';
                if (check != PREFIX_CHARS[0]) {
                    return false;
                }

                check = (char) ((cs >> 11) & 0x1f);
                check += 'A';
                if (check != PREFIX_CHARS[1]) {
                    return false;
                }

                check = (char) ((cs >> 1) & 0x1f);
                check += 'A';
                if (check != PREFIX_CHARS[2]) {
                    return false;
                }

                check = (char) ((cs >> 16) & 0x1f);

                // The mode is stored before the remaining checks, so a code failing them still
                // updates operatingMode.
                this.operatingMode = check & 1;

                tmp = key1 >> 4;
                tmp &= 15;

                // The mode field must equal bits 4 to 7 of key1 XORed with the five-bit field at
                // bit 6, tying the code to this device id.
                if (check != (tmp ^ ((char) (cs >> 6) & 0x001f))) {
                    return false;
                }
                // Parity of the mode field's bits must equal bit 0 of cs; the field has five bits,
                // so the shifts by 5 to 7 add 0, e.g. field 22 (10110) has odd parity and needs
                // bit 0 set.
                tmp = 0;
                tmp ^= (check >> 7) & 1;
                tmp ^= (check >> 6) & 1;
                tmp ^= (check >> 5) & 1;
                tmp ^= (check >> 4) & 1;
                tmp ^= (check >> 3) & 1;
                tmp ^= (check >> 2) & 1;
                tmp ^= (check >> 1) & 1;
                tmp ^= (check >> 0) & 1;

                if ((char) tmp != (cs & 1)) {
                    return false;
                }
                retval = true;
            }

        } catch (Exception e) {
            Log.d(TAG, "PTS_ValidateRegistration: " + e.getMessage());
            return false;
        }

        return retval;
    }
}
