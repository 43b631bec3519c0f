package com.vmware.h4.common.onprem;

import com.vmware.spring.security.session.SessionObfuscator;

import java.util.Objects;
import java.util.UUID;

public class Token {
   public final TokenType type;
   public final UUID replicatorId;
   public final String secret;

   public Token(TokenType type, UUID replicatorId, String secret) {
      this.secret = secret;
      this.replicatorId = replicatorId;
      this.type = type;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // instanceof also lets subclass instances compare equal if their three fields match.
      if (!(o instanceof Token)) return false;
      Token token = (Token) o;
      return type == token.type &&
            Objects.equals(replicatorId, token.replicatorId) &&
            Objects.equals(secret, token.secret);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, replicatorId, secret);
   }

   @Override
   public String toString() {
      return "Token{" +
            "type=" + type +
            ", replicatorId=" + replicatorId +
            ", secret='" + SessionObfuscator.obfuscate(secret) + '\'' +
            '}';
   }

   /**
    * The constant names are the exact strings that must appear as a token's first segment.
    */
   public enum TokenType {INVENTORY, SRC, DST}
}
