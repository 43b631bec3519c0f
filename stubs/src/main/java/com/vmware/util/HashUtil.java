// Stand-in for the utility library's HashUtil: computes and normalizes certificate and file thumbprints.
// The normal form is "ALGO:XX:XX:..." (algorithm name, then upper-case hex bytes joined by colons), e.g.
// "SHA-256:0A:1B:...". A thumbprint without algorithm gets it from its length (20, 32 or 64 bytes).
package com.vmware.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

public class HashUtil {

    /** The algorithms thumbprints are made with, to try one after the other when matching. */
    public final List<String> algos = List.of("SHA-256", "SHA-1", "SHA-512");

    /** The digest of data with the named algorithm (e.g. "SHA-1", "SHA-256", "SHA-512"), in normal form. */
    public String sha(byte[] data, String algorithm) {
        try {
            return formatHash(algorithm, MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unknown hash algorithm " + algorithm, e);
        }
    }

    public String sha1(byte[] data) {
        return sha(data, "SHA-1");
    }

    public String sha256(byte[] data) {
        return sha(data, "SHA-256");
    }

    public String sha512(byte[] data) {
        return sha(data, "SHA-512");
    }

    /** Digest bytes in normal form. */
    public String formatHash(String algorithm, byte[] digest) {
        StringBuilder sb = new StringBuilder(algorithm.toUpperCase(Locale.ROOT));
        for (byte b : digest) {
            sb.append(':').append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Normal form of a thumbprint given as "ALGO:hex", "ALGO:XX:XX..", "XX:XX:.." or plain hex (any case,
     * colons or spaces between bytes).
     */
    public String parseSha(String sha) {
        if (sha == null) {
            throw new IllegalArgumentException("No thumbprint given");
        }
        String value = sha.trim();
        String algorithm = null;
        int idx = value.indexOf(':');
        if (idx > 0 && value.substring(0, idx).toUpperCase(Locale.ROOT).startsWith("SHA")) {
            algorithm = normalizeAlgorithm(value.substring(0, idx));
            value = value.substring(idx + 1);
        }
        String hex = value.replaceAll("[:\\s-]", "").toUpperCase(Locale.ROOT);
        if (hex.isEmpty() || hex.length() % 2 != 0 || !hex.matches("[0-9A-F]+")) {
            throw new IllegalArgumentException("Malformed thumbprint " + sha);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        if (algorithm == null) {
            algorithm = algorithmForLength(bytes.length);
        }
        return formatHash(algorithm, bytes);
    }

    /** The thumbprint without its "ALGO:" prefix: "SHA-1:AB:CD" gives "AB:CD"; a value without prefix stays. */
    public String withoutAlgo(String sha) {
        if (sha == null) {
            return null;
        }
        int idx = sha.indexOf(':');
        if (idx > 0 && sha.substring(0, idx).toUpperCase(Locale.ROOT).startsWith("SHA")) {
            return sha.substring(idx + 1);
        }
        return sha;
    }

    /** The algorithm of a thumbprint (its prefix, else from its length). */
    public String algorithm(String sha) {
        String parsed = parseSha(sha);
        return parsed.substring(0, parsed.indexOf(':'));
    }

    private static String normalizeAlgorithm(String algo) {
        String a = algo.toUpperCase(Locale.ROOT).replace("_", "-");
        if (!a.contains("-")) {
            a = "SHA-" + a.substring(3);
        }
        return a;
    }

    private static String algorithmForLength(int length) {
        switch (length) {
            case 20: return "SHA-1";
            case 32: return "SHA-256";
            case 48: return "SHA-384";
            case 64: return "SHA-512";
            default: throw new IllegalArgumentException("Unknown thumbprint length " + length);
        }
    }
}
