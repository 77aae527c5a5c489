// Stand-in for Yandex MapKit (not served on Maven Central): the ordered list of sublayers; map object
// layers are drawn in this order.
package com.yandex.mapkit.map;

import java.util.ArrayList;
import java.util.List;

public final class SublayerManager {

    private final List<String> layerIds = new ArrayList<>();
    private final List<SublayerFeatureType> types = new ArrayList<>();

    SublayerManager() {
    }

    public void appendSublayer(String layerId, SublayerFeatureType featureType) {
        layerIds.add(layerId);
        types.add(featureType);
    }

    /**
     * Drawing position of a layer: its sublayer index, or after all sublayers when it has none.
     */
    int orderOf(String layerId) {
        int index = layerIds.indexOf(layerId);
        return index >= 0 ? index : layerIds.size();
    }
}
