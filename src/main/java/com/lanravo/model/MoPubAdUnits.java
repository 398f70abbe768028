/*
 * Converts ad units for each location to and from nested plain maps and lists, e.g. for storage.
 * getValue writes one location as {"ad_units": [...]}, and createFromMap reads a map whose keys
 * are locations and whose values have that shape. An entry that is not shaped this way is skipped
 * silently rather than failing.
 */
package com.lanravo.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The MoPub ad units of one ad location, one per device layout ("AndroidPhone_portrait"...).
 */
public class MoPubAdUnits {
    private static final String AD_UNITS = "ad_units";
    private static final String TYPE = "type";
    private static final String UNIT = "unit";

    private String location;
    private List<AdUnit> adUnits = new ArrayList<>();
    private String keywords;

    /**
     * Rebuilds the units from the stored map of location to getValue().
     */
    public static MoPubAdUnits[] createFromMap(Map<String, Object> map) {
        // A null map gives an empty array, not null.
        List<MoPubAdUnits> result = new ArrayList<>();
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                MoPubAdUnits units = new MoPubAdUnits();
                units.location = entry.getKey();
                // A location whose value is not a map is still added, with no units.
                if (entry.getValue() instanceof Map) {
                    Object list = ((Map<?, ?>) entry.getValue()).get(AD_UNITS);
                    if (list instanceof List) {
                        for (Object item : (List<?>) list) {
                            if (item instanceof Map) {
                                AdUnit adUnit = new AdUnit();
                                // The values are cast to String, so a non-string type or unit
                                // throws ClassCastException; a missing one becomes null. For
                                // example, {"home": {"ad_units": [{"type":
                                // "AndroidPhone_portrait", "unit": "u1"}]}} yields location "home"
                                // with one unit.
                                adUnit.type = (String) ((Map<?, ?>) item).get(TYPE);
                                adUnit.unit = (String) ((Map<?, ?>) item).get(UNIT);
                                units.adUnits.add(adUnit);
                            }
                        }
                    }
                }
                // The output order follows the input map's iteration order.
                result.add(units);
            }
        }
        // Sizing the array exactly lets toArray fill it instead of allocating another.
        return result.toArray(new MoPubAdUnits[result.size()]);
    }

    public String getLocation() {
        return location;
    }

    public List<AdUnit> getAdUnits() {
        return adUnits;
    }

    public String getKeywords() {
        return keywords;
    }

    /**
     * This location's units as a plain map, {"ad_units": [{"type": ..., "unit": ...}]}, for storing.
     */
    public HashMap<String, Object> getValue() {
        // Each unit becomes its own small map with the same keys createFromMap reads, so the two
        // methods round-trip type and unit. The location is not included; it is the key of the
        // outer map.
        List<Map<String, String>> list = new ArrayList<>();
        if (adUnits != null) {
            for (AdUnit adUnit : adUnits) {
                Map<String, String> item = new HashMap<>();
                item.put(TYPE, adUnit.type);
                item.put(UNIT, adUnit.unit);
                list.add(item);
            }
        }
        // A mutable HashMap is returned, so callers may add to it.
        HashMap<String, Object> value = new HashMap<>();
        value.put(AD_UNITS, list);
        return value;
    }

    public static class AdUnit {
        private String type;
        private String unit;

        public String getType() {
            return type;
        }

        public String getUnit() {
            return unit;
        }
    }
}
