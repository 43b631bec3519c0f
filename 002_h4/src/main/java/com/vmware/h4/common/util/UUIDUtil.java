/*
 * Parses and compares UUID strings, turning parse failures into BadUserInput for the named
 * argument, and reformats disk ids.
 */
package com.vmware.h4.common.util;

import com.vmware.h4.api.error.exceptions.BadUserInput;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class UUIDUtil {

   public static final String NAA_IEEE_REG_EXT_STR = "6000C29";

   public static UUID fromString(String id, String argumentName) {
      try {
         return UUID.fromString(id);
      } catch (IllegalArgumentException e) {
         throw new BadUserInput(argumentName, id);
      }
   }

   public static List<UUID> fromStringMultipleIds(String ids, String argumentName) {
      // Tokens are not trimmed, so a space after a comma makes that id fail to parse.
      String [] splitIds = ids.split("\\,");
      return Arrays.stream(splitIds).map(t -> fromString(t, argumentName)).collect(Collectors.toList());
   }

   public static boolean compareSkipDelimiters(String first, String second) {
      // Spaces and hyphens are removed and case is ignored, so "AB-cd 12" equals "abcd12".
      String a = first.replace(" ", "");
      a = a.replace("-", "");

      String b = second.replace(" ", "");
      b = b.replace("-", "");

      return a.equalsIgnoreCase(b);
   }

   // Converts a 32 hex digit UUID (dashes and spaces ignored) into space separated
   // two-digit groups, with a dash instead of a space between the two halves.
   public static String packetToDiskMgrFormat(String uuid) {
      String hexDigits;
      if (null == uuid) {
         throw new BadUserInput("diskId", null);
      }

      hexDigits = uuid.replace("-","");
      hexDigits = hexDigits.replace(" ","");

      final int DIGITS_COUNT = 32;
      // Only the character count is checked, not that the characters are hex digits.
      if (hexDigits.length() != DIGITS_COUNT) {
         throw new BadUserInput("diskId", uuid);
      }

      int i = 0;
      String out = "";

      // Example: 0123456789abcdef0123456789abcdef becomes 01 23 45 67 89 ab cd ef-01 23 45 67 89
      // ab cd ef.
      while (i < DIGITS_COUNT) {
         out += hexDigits.substring (i, i+2);
         i += 2;

         if (i == 16)
            out += "-";
         else if (i != 32)
            out += " ";
      }

      return out;
   }

   public static boolean isVmwareDiskUuid(String uuid) {
      // This is a case-sensitive prefix match on the raw string.
      return uuid != null && uuid.startsWith(NAA_IEEE_REG_EXT_STR);
   }

   public static boolean isUuid(String uuid) {
      try {
         if (uuid == null) return false;
         UUID.fromString(uuid);
         return true;
      } catch (IllegalArgumentException e) {
         return false;
      }
   }

}
