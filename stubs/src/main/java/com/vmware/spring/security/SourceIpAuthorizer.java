// Stand-in for the security add-on's SourceIpAuthorizer: allow/deny rules on the client address of the
// current HTTP request. Rules are written as a comma separated list; each is an address, a CIDR block or
// "*" (any), with a leading "!" to deny. The first matching rule decides; an empty rule list allows all,
// a non-empty one denies what no rule matches. Calls made outside an HTTP request are not restricted.
package com.vmware.spring.security;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public abstract class SourceIpAuthorizer {

    public static final String ANY = "*";

    public static final Rule ALLOW_ALL_RULE = new Rule(true, ANY);

    public static final List<Rule> ALLOW_ALL = Collections.singletonList(ALLOW_ALL_RULE);

    private static final Pattern ADDRESS_LITERAL = Pattern.compile("[0-9a-fA-F:.]+(/[0-9]{1,3})?");

    /** Checks the current request against this authorizer's rules; throws when it is refused. */
    public abstract void authorize();

    /** Checks the current request's client address against rules; throws the supplied exception if refused. */
    public void authorize(List<Rule> rules, Supplier<? extends RuntimeException> rejection) {
        String remote = currentRemoteAddress();
        if (remote == null) {
            return;
        }
        if (!isAllowed(rules, remote)) {
            throw rejection.get();
        }
    }

    public static boolean isAllowed(List<Rule> rules, String address) {
        if (rules == null || rules.isEmpty()) {
            return true;
        }
        InetAddress inet;
        try {
            inet = InetAddress.getByName(stripBrackets(address));
        } catch (UnknownHostException e) {
            return false;
        }
        for (Rule rule : rules) {
            if (rule.matches(inet)) {
                return rule.allow;
            }
        }
        return false;
    }

    protected static String currentRemoteAddress() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (!(attributes instanceof ServletRequestAttributes)) {
            return null;
        }
        HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
        return request.getRemoteAddr();
    }

    /** Parses "a, !b, c/24, *"; blank text gives no rules; malformed text throws IllegalArgumentException. */
    public static List<Rule> parseRules(String rules) {
        List<Rule> result = new ArrayList<>();
        if (rules == null || rules.isBlank()) {
            return result;
        }
        for (String part : rules.split("[,\\s]+")) {
            if (!part.isEmpty()) {
                result.add(new Rule(part));
            }
        }
        return result;
    }

    public static String renderRules(List<Rule> rules) {
        if (rules == null) {
            return "";
        }
        return rules.stream().map(Rule::toString).collect(Collectors.joining(","));
    }

    private static String stripBrackets(String address) {
        if (address.startsWith("[") && address.endsWith("]")) {
            return address.substring(1, address.length() - 1);
        }
        return address;
    }

    /** One allow or deny rule for an address, a CIDR block or any address ("*"). */
    public static class Rule {
        public final boolean allow;
        private final String address;
        private final byte[] network;
        private final int prefix;

        /** Parses "[!]address[/prefix]" or "[!]*". */
        public Rule(String rule) {
            this(!Objects.requireNonNull(rule, "rule").trim().startsWith("!"),
                    rule.trim().startsWith("!") ? rule.trim().substring(1) : rule.trim());
        }

        public Rule(boolean allow, String address) {
            this.allow = allow;
            this.address = Objects.requireNonNull(address, "address").trim();
            if (ANY.equals(this.address)) {
                network = null;
                prefix = 0;
                return;
            }
            if (!ADDRESS_LITERAL.matcher(stripBrackets(this.address)).matches()) {
                throw new IllegalArgumentException("Not an IP address or CIDR block: " + address);
            }
            String[] parts = stripBrackets(this.address).split("/");
            try {
                network = InetAddress.getByName(parts[0]).getAddress();
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException("Not an IP address: " + address, e);
            }
            int max = network.length * 8;
            prefix = parts.length > 1 ? Integer.parseInt(parts[1]) : max;
            if (prefix > max) {
                throw new IllegalArgumentException("Bad prefix length: " + address);
            }
        }

        /** The address part of the rule, without the "!" of a deny rule. */
        public String rawAddress() {
            return address;
        }

        /** True when the rule covers the address (an IP literal; anything else matches no rule). */
        public boolean matches(String address) {
            if (address == null || !ADDRESS_LITERAL.matcher(stripBrackets(address)).matches()) {
                return false;
            }
            try {
                return matches(InetAddress.getByName(stripBrackets(address)));
            } catch (UnknownHostException e) {
                return false;
            }
        }

        public boolean matches(InetAddress candidate) {
            if (network == null) {
                return true;
            }
            byte[] bytes = candidate.getAddress();
            if (bytes.length != network.length) {
                return false;
            }
            int bits = bytes.length * 8;
            BigInteger mask = prefix == 0 ? BigInteger.ZERO
                    : BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE)
                    .xor(BigInteger.ONE.shiftLeft(bits - prefix).subtract(BigInteger.ONE));
            return new BigInteger(1, bytes).and(mask).equals(new BigInteger(1, network).and(mask));
        }

        @Override
        public String toString() {
            return (allow ? "" : "!") + address;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Rule)) {
                return false;
            }
            Rule other = (Rule) o;
            return allow == other.allow && address.equals(other.address);
        }

        @Override
        public int hashCode() {
            return Objects.hash(allow, address);
        }
    }
}
