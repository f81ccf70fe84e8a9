package belleto.scanmanager.model;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * {@link Properties} that keeps its keys in the order they were first put, so that
 * {@link #store(java.io.OutputStream, String)} writes them in that order.
 */
public class OrderedProperties extends Properties {

	private static final long serialVersionUID = 2475307924853536530L;

	private final Set<Object> orderedKeys = new LinkedHashSet<>();

	@Override
	public synchronized Object put(final Object key, final Object value) {
		orderedKeys.add(key);
		return super.put(key, value);
	}

	@Override
	public synchronized Object remove(final Object key) {
		orderedKeys.remove(key);
		return super.remove(key);
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(orderedKeys);
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		final Map<Object, Object> entries = new LinkedHashMap<>();
		for (final Object key : orderedKeys) {
			entries.put(key, get(key));
		}
		return Collections.synchronizedSet(entries.entrySet());
	}
}
