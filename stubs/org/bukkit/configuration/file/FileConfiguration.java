// Stand-in for the Bukkit server API: a plug-in's config.yml, with the jar's config.yml as defaults.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

	private final Map<String, Object> values, defaults;
	private boolean copyDefaults = false;

	public FileConfiguration(String yaml, String defaults) {
		this.values = load(yaml);
		this.defaults = load(defaults);
	}

	private static Map<String, Object> load(String yaml) {
		Map<String, Object> map = new Yaml().load(yaml);
		return map == null ? new LinkedHashMap<>() : map;
	}

	// Keys are paths such as "updates.remind", one map a part
	private static Object find(Object map, String path) {
		for (String key : path.split("\\.")) {
			map = map instanceof Map ? ((Map<?, ?>) map).get(key) : null;
		}
		return map;
	}

	// Unset keys answer with the default
	public Object get(String path) {
		Object value = find(values, path);
		return value != null ? value : find(defaults, path);
	}

	/**
	 * This stub looks only at the file's own values, whatever copyDefaults says; Bukkit's isSet
	 * also counts a path found in the defaults when copyDefaults is on.
	 */
	public boolean isSet(String path) {
		return find(values, path) != null;
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<>();
		if (get(path) instanceof List<?> values) {
			for (Object value : values) {
				list.add(String.valueOf(value));
			}
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		Map<String, Object> map = values;
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1; i++) {
			map = (Map<String, Object>) map.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
		}
		map.put(keys[keys.length - 1], value);
	}

	public FileConfiguration options() {
		return this;
	}

	// When true, saving writes the defaults of unset keys too
	public FileConfiguration copyDefaults(boolean copyDefaults) {
		this.copyDefaults = copyDefaults;
		return this;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> merge(Map<String, Object> defaults, Map<String, Object> values) {
		Map<String, Object> all = new LinkedHashMap<>(defaults);
		values.forEach((key, value) -> all.put(key, value instanceof Map && defaults.get(key) instanceof Map
				? merge((Map<String, Object>) defaults.get(key), (Map<String, Object>) value) : value));
		return all;
	}

	public String saveToString() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		return new Yaml(options).dump(copyDefaults ? merge(defaults, values) : values);
	}
}
