package com.zendedex.mp.common;

import java.util.Random;

/**
 * Builds and reads tokens for accessing the server that carry a device UUID inside a device ID.
 * <p/>
 * For each char of the device ID (starting at 0) the char is appended, followed by a 2 char hex
 * representation of the UUID char at the same position. Once all chars of the UUID are used, random
 * values from 0 to 16 are appended instead as noise; decoding drops values of 16 or less.
 * <p/>
 * Finally an 8 char hex checksum (the sum of the UUID chars) is appended.
 */
public class EncodingUtils {

    private EncodingUtils() {
    }


    public static String encodeDeviceUUIDToToken(String deviceId, String UUID) throws Exception {

        // Extract the uuid and device id as char arrays
        char[] clientIDBytes = deviceId.toCharArray();
        char[] deviceUUIDBytes = UUID.toCharArray();

        // Device Id must have at least as many chars as the device uuid
        if (clientIDBytes.length < deviceUUIDBytes.length)
            throw new Exception("Opps");

        Random random = new Random();
        int length = clientIDBytes.length;

        StringBuilder result = new StringBuilder(3000);
        for (int i = 0; i < length; i++) {
            char bb = clientIDBytes[i];
            result.append(bb);
            int aa = (i < deviceUUIDBytes.length) ? deviceUUIDBytes[i] : (random.nextInt(17));
            String val = Integer.toHexString(aa);
            if (val.length() == 1) {
                result.append("0");
            }
            result.append(val);
        }
        int checksum = 0;
        for (char b : deviceUUIDBytes) checksum += b;

        result.append(String.format("%08x", checksum));

        String retval = result.toString();
        if (!UUID.equals(decodeDeviceUUIDFromToken(deviceId, retval)))
            throw new Exception("Major oops");

        return retval;

    }


    public static String decodeDeviceUUIDFromToken(String deviceId, String token) throws Exception {
        if (token == null || deviceId == null)
            return null;

        String checksumHexStr = token.substring(token.length() - 8);

        char[] bb = token.substring(0, token.length() - 8).toCharArray();

        StringBuilder sb1 = new StringBuilder(1000);
        StringBuilder sb2 = new StringBuilder(40);

        int checksum = 0;
        for (int i = 0; i < (bb.length - 2); ) {
            sb1.append(bb[i++]);
            char h = bb[i++];
            char l = bb[i++];
            try {
                char val = (char) Integer.parseInt(h + "" + l, 16);
                if (val > 16) {
                    sb2.append(val);
                    checksum += val;
                }
            } catch (NumberFormatException e) {
                throw new Exception("Failed", e);
            }
        }

        String newsum = String.format("%08x", checksum);
        if (!newsum.equalsIgnoreCase(checksumHexStr))
            throw new Exception("Mismatch " + newsum + " vs " + checksumHexStr);

        if (!deviceId.equalsIgnoreCase(sb1.toString())) {
            throw new Exception("A mismatch " + sb1 + " vs " + deviceId);
        }

        return sb2.toString();

    }
}
