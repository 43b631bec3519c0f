// Stand-in for the cloud director client's FilterBuilder: builds query filters ("a==b;c==d", "," for or, brackets for groups).
package com.vmware.vcloud.client.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public class FilterBuilder {
   private final List<String> tokens = new ArrayList<>();

   public static FilterBuilder filterBuilder() {
      return new FilterBuilder();
   }

   private static Object unwrap(Object value) {
      return value instanceof Optional ? ((Optional<?>) value).orElse(null) : value;
   }

   private FilterBuilder term(String field, String op, Object value) {
      Object v = unwrap(value);
      if (v != null) {
         tokens.add(field + op + v);
      }
      return this;
   }

   public FilterBuilder equals(String field, Object value) {
      return term(field, "==", value);
   }

   public FilterBuilder notEquals(String field, Object value) {
      return term(field, "!=", value);
   }

   public FilterBuilder like(String field, Object value) {
      Object v = unwrap(value);
      return v == null ? this : term(field, "==", v.toString().contains("*") ? v : "*" + v + "*");
   }

   public FilterBuilder multiValueEquals(String field, Collection<?> values) {
      return group(f -> values.forEach(v -> f.or().equals(field, v)));
   }

   public FilterBuilder and() {
      tokens.add(";");
      return this;
   }

   public FilterBuilder or() {
      tokens.add(",");
      return this;
   }

   public FilterBuilder group(Consumer<FilterBuilder> inner) {
      FilterBuilder sub = new FilterBuilder();
      inner.accept(sub);
      String s = sub.build();
      if (!s.isEmpty()) {
         tokens.add("(" + s + ")");
      }
      return this;
   }

   public String build() {
      StringBuilder out = new StringBuilder();
      String pendingOp = null;
      for (String t : tokens) {
         if (t.equals(";") || t.equals(",")) {
            pendingOp = t;
            continue;
         }
         if (out.length() > 0) {
            out.append(pendingOp == null ? ";" : pendingOp);
         }
         out.append(t);
         pendingOp = null;
      }
      return out.toString();
   }

   @Override
   public String toString() {
      return build();
   }
}
