/*
 * Static, stateless helpers for strings, arrays, lists and comma-separated parsing, plus a wrapper
 * that turns selected exceptions from a supplier into a default value.
 */
package com.vmware.h4.common.util;

import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public class ObjectUtil {
	public static final String firstNonEmpty(String... strings) {
		for (String s : strings) {
			// Whitespace-only strings are skipped, but a match is returned untrimmed; null is
			// returned when none qualify.
			if (s != null && !s.trim().isEmpty()) {
				return s;
			}
		}
		return null;
	}

	@SafeVarargs
	public static final <T> T firstNonNull(T... objects) {
		for (T o : objects) {
			if (o != null) {
				return o;
			}
		}
		return null;
	}

	public static int[] intArray(List<Integer> integers) {
		// A null element fails on unboxing.
		return integers.stream().mapToInt(i -> i).toArray();
	}

	public static List<Integer> intList(int[] integers) {
		return Arrays.stream(integers).boxed().collect(Collectors.toList());
	}

	public static final boolean isPositiveOrZero(Integer i) {
		return null != i && i >= 0;
	}


	public static <T> T[] concat(T[] first, T[] second) {
	    if (first == null || second == null) {
	        throw new IllegalArgumentException("Neither of the arrays can be null");
        }

	    // When one array is empty, the other array is returned as the same instance, not a copy.
	    if (first.length == 0) {
	        return second;
        }

	    if (second.length == 0) {
	        return first;
        }

        T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	public static String[] merge(String[] array, String... newElements) {
	    return Stream.concat(Arrays.stream(array), Stream.of(newElements)).toArray(String[]::new);
    }

	public static <T> T suppressMonf(Supplier<T> supplier, T defaultValue) {
		return suppressError(supplier, ManagedObjectNotFound.class, defaultValue);
	}

	public static <T> T suppressError(Supplier<T> supplier, Class<? extends Exception> exClass, T defaultValue) {
		try {
			return supplier.get();
		} catch (Exception e) {
			// Subclasses of exClass are also suppressed; with a null exClass nothing is suppressed
			// and every exception is rethrown.
			if (exClass == null || !(exClass.isAssignableFrom(e.getClass()))) {
				throw e;
			} else {
				return defaultValue;
			}
		}
	}

	public static String prependIfMissing(String prefix, String base, String separator) {

		if (base == null || prefix == null || separator == null) {
			return null;
		}

		// Only the prefix is checked, not the separator: with prefix "a" and separator "/", "b"
		// becomes "a/b" but "ab" is left as is.
		if (base.startsWith(prefix)) {
			return base;
		}

		return prefix + separator + base;
	}

	public static boolean isNotBlank(Optional<String> optional) {
		return optional.isPresent() && StringUtils.isNotBlank(optional.get());
	}

	public static boolean isBlank(Optional<String> optional) {
		return !optional.isPresent() || StringUtils.isBlank(optional.get());
	}

	public static <T> List<T> toList(String csv, Function<String, T> producer) {
		// Tokens are not trimmed, and String.split drops trailing empty tokens, so "a,b," yields
		// two elements.
		String [] tokens = csv.split(",");
		return Arrays.stream(tokens).map(token -> producer.apply(token)).collect(Collectors.toList());
	}

	public static <T> Set<T> toSet(String csv, Function<String, T> producer) {
		return toSet(Optional.of(csv), producer);
	}

	public static <T> Set<T> toSet(Optional<String> csv, Function<String, T> producer) {
		// An absent string gives an empty immutable set, and values that map to equal results
		// collapse into one.
		if (csv.isEmpty()) {
			return Collections.emptySet();
		}
		String [] tokens = csv.get().split(",");
		return Arrays.stream(tokens).map(token -> producer.apply(token)).collect(Collectors.toSet());
	}

	public static Long parseLong(String value, Long defaultValue) {
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        try {
            // A value with surrounding spaces also fails parsing and yields the default.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
	}

	/**
	 * Make partitions from list of objects
	 *
	 * @param collection                  List of objects to partition
	 * @param size                                partition size
	 * @param <T>                                 type of list element
	 * @return List of sub lists of collection
	 */
	public static <T> List<List<T>> partition(List<T> collection, int size) {
		List<List<T>> result = new LinkedList<>();
		// Runs collection.size()/size + 1 steps. With 5 elements and size 2 it yields [0,2), [2,4)
		// and [4,5); with 4 elements the third step has from == to and stops. Each part is a
		// subList view of the input, not a copy.
		for (int step = 0; step < (collection.size() / size) + 1; ++step) {
			int from = step * size;
			int to = Math.min(from + size, collection.size());
			if (from == to) {
				break;
			}
			result.add(collection.subList(from, to));
		}
		return result;
	}
}
