/*
 * Converts tokens to and from "TYPE:replicatorId:secret" strings. During parsing, every malformed
 * piece (part count, type, UUID or blank secret) raises PermissionDeniedException rather than a
 * parse error.
 */
package com.vmware.h4.common.onprem;

import com.vmware.h4.api.error.exceptions.PermissionDeniedException;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnPremTokenSerializer {
   private static final Logger log = LoggerFactory.getLogger(OnPremTokenSerializer.class);

   public Token deserialize(String token) {
      // Exactly three parts are required. A secret containing ":" produces extra parts and is
      // rejected. "SRC:<uuid>:" gives only two parts, because split drops trailing empty strings.
      String[] split = token.split(":");
      if (split.length != 3) {
         throw new PermissionDeniedException();
      }
      Token.TokenType type = parseTokenType(split[0]);
      UUID replicatorId = parseReplicatorId(split[1]);
      String secret = validateSecret(split[2]);
      return new Token(type, replicatorId, secret);
   }

   public String serialize(Token token) {
      return token.type + ":" + token.replicatorId + ":" + token.secret;
   }

   private Token.TokenType parseTokenType(String token) {
      try {
         // valueOf is case-sensitive, so only the exact constant names INVENTORY, SRC and DST are
         // accepted.
         return Token.TokenType.valueOf(token);
      } catch (Exception e) {
         throw new PermissionDeniedException();
      }
   }

   private UUID parseReplicatorId(String id) {
      try {
         return UUID.fromString(id);
      } catch (Exception e) {
         throw new PermissionDeniedException();
      }
   }

   private String validateSecret(String secret) {
      // Blank covers empty and whitespace-only secrets.
      if (StringUtils.isBlank(secret)) {
         throw new PermissionDeniedException();
      }
      return secret;
   }
}
