package com.evrozo.android.cameraview;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 按宽高比分组的尺寸, 每组从小到大排序
 */
class SizeMap {
    /**
     * The LinkedHashMap keeps ratios in the order they were first added. Each TreeSet drops sizes
     * that compare equal.
     */
    private final Map<AspectRatio, SortedSet<CameraSize>> ratios = new LinkedHashMap<>();

    void add(CameraSize size) {
        AspectRatio ratio = AspectRatio.of(size.getWidth(), size.getHeight());
        SortedSet<CameraSize> sizes = ratios.get(ratio);
        if (sizes == null) {
            sizes = new TreeSet<>();
            ratios.put(ratio, sizes);
        }
        // A duplicate size leaves the set unchanged.
        sizes.add(size);
    }

    void removeRatio(AspectRatio ratio) {
        // Drops every size of that ratio. A later add can create the group again.
        ratios.remove(ratio);
    }

    /**
     * Returns a copy, so a caller may remove ratios while it iterates.
     */
    Set<AspectRatio> getRatios() {
        return new LinkedHashSet<>(ratios.keySet());
    }

    /**
     * Null when the ratio has no size.
     */
    SortedSet<CameraSize> sizesFor(AspectRatio ratio) {
        return ratios.get(ratio);
    }

    void clear() {
        ratios.clear();
    }
}
