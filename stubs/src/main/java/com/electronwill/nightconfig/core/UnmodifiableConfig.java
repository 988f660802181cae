// Stand-in for NightConfig: a read-only config, a map of names to values or nested configs.
package com.electronwill.nightconfig.core;

import java.util.Map;

public interface UnmodifiableConfig {
    Map<String, Object> valueMap();
}
