/*
 * Groups report items into map clusters by searching a zoom-dependent square around each item not
 * yet grouped. The square is searched in a quadtree of projected points. Each added item is
 * wrapped once and stored both in a list, which fixes the order candidates are visited, and in the
 * quadtree, which answers range searches; one monitor guards both. A lone item is returned as its
 * own wrapper, a one-item cluster, while groups become clusters positioned at their members' mean,
 * and an item reached by several groups ends in whichever measured closest when it was checked.
 */
package ch.dorlevan.nxdroid.app.ui.map.cluster;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.google.maps.android.quadtree.PointQuadTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cluster algorithm which distinguishes item-only and cluster entities in its cluster method.
 *
 * @param <T> The ClusterItem contained in this cluster algorithm.
 */
public final class ReportClusterAlgorithm<T extends ClusterItem> implements Algorithm<T> {
    /**
     * Size, in pixels, of the square searched around each item for neighbours.
     */
    private static final int TILE_SIZE = 100;

    /**
     * Projects into a world one unit wide, so projected points fall in the quadtree's unit square
     * and spans are fractions of the world width.
     */
    private static final SphericalMercatorProjection projection = new SphericalMercatorProjection(1);

    // Lock for all of the below collections
    private final PointQuadTree<ClusterItemWrapper<T>> quadTree;
    /**
     * Holds the same wrappers as the quadtree in insertion order, so getClusters visits candidates
     * predictably and getItems can list them.
     */
    private final Collection<ClusterItemWrapper<T>> items;

    public ReportClusterAlgorithm() {
        items = new ArrayList<ClusterItemWrapper<T>>();
        // The quadtree spans the unit square that the projection maps the world into.
        quadTree = new PointQuadTree<ClusterItemWrapper<T>>(0, 1, 0, 1);
    }

    @Override
    public void addItem(final T item) {
        final ClusterItemWrapper<T> wrapper = new ClusterItemWrapper<T>(item);
        // Both collections change under one lock, so a search never sees an item in one but not
        // the other.
        synchronized (quadTree) {
            items.add(wrapper);
            quadTree.add(wrapper);
        }
    }

    @Override
    public void addItems(final Collection<T> clusterItemCollection) {
        for (final T item : clusterItemCollection) {
            this.addItem(item);
        }
    }

    @Override
    public void removeItem(final T item) {
        // Wrappers compare by identity, so the ones holding this item are looked up and removed.
        synchronized (quadTree) {
            for (final Iterator<ClusterItemWrapper<T>> iterator = items.iterator(); iterator.hasNext();) {
                final ClusterItemWrapper<T> wrapper = iterator.next();
                // Matching uses the item's equals, so every wrapper of an equal item is removed,
                // not only the first.
                if (wrapper.item.equals(item)) {
                    iterator.remove();
                    quadTree.remove(wrapper);
                }
            }
        }
    }

    @Override
    public void clearItems() {
        synchronized (quadTree) {
            items.clear();
            quadTree.clear();
        }
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(final double zoom) {
        final int discreteZoom = (int) zoom;

        // Converts the pixel tile into world units: the world is 256 pixels wide at zoom 0 and
        // doubles per level, so at zoom 10 the span is 100 / 1024 / 256, about 0.00038 of the
        // world width; the zoom was truncated, so 10.9 behaves like 10.
        final double zoomSpecificSpan = TILE_SIZE / Math.pow(2, discreteZoom) / 256;

        // Wrappers keep identity hashing, so these sets and maps track each wrapper separately
        // even when two wrap equal items.
        final Set<ClusterItemWrapper<T>> visitedCandidates = new HashSet<ClusterItemWrapper<T>>();
        final Set<Cluster<T>> results = new HashSet<Cluster<T>>();
        // Squared distance from each placed wrapper to the centre of the cluster holding it; lone
        // items record 0.
        final Map<ClusterItemWrapper<T>, Double> distanceToCluster =
                new HashMap<ClusterItemWrapper<T>, Double>();
        final Map<ClusterItemWrapper<T>, StaticCluster<T>> itemToCluster =
                new HashMap<ClusterItemWrapper<T>, StaticCluster<T>>();

        synchronized (quadTree) {
            for (final ClusterItemWrapper<T> candidate : items) {
                if (visitedCandidates.contains(candidate)) {
                    // Candidate is already part of another cluster.
                    continue;
                }
                Bounds searchBounds = createBoundsFromSpan(candidate.point, zoomSpecificSpan);
                // The result always includes the candidate itself, because the square is centred
                // on its own point.
                final Collection<ClusterItemWrapper<T>> clusterItems = quadTree.search(searchBounds);
                if (clusterItems.size() == 1) {
                    // Only the current marker is in range. Just add the single item to the results.
                    results.add(candidate);
                    visitedCandidates.add(candidate);
                    distanceToCluster.put(candidate, 0d);
                    continue;
                }
                // The cluster starts at the candidate's position, but getPosition returns the mean
                // of its members once any are added, so each later distance is measured to the
                // running mean.
                final StaticCluster<T> cluster = new StaticCluster<T>(candidate.getPosition());
                results.add(cluster);

                for (final ClusterItemWrapper<T> clusterItem : clusterItems) {
                    final Double existingDistance = distanceToCluster.get(clusterItem);

                    final Point dp = clusterItem.point;

                    // Recomputed for every member because the centre moves as members are added or
                    // removed.
                    Point fp = projection.toPoint(cluster.getPosition());
                    final double distance = (dp.x - fp.x) * (dp.x - fp.x) +
                            (dp.y - fp.y) * (dp.y - fp.y);
                    // A tie moves the item, since only a strictly smaller earlier distance keeps
                    // it in its old cluster.
                    if (existingDistance != null) {
                        // Item already belongs to another cluster. Check if it's closer to this
                        // cluster.
                        if (existingDistance < distance) {
                            continue;
                        }
                        // Move item to the closer cluster.
                        itemToCluster.get(clusterItem).remove(clusterItem.item);
                    }
                    distanceToCluster.put(clusterItem, distance);
                    cluster.add(clusterItem.item);
                    itemToCluster.put(clusterItem, cluster);
                }
                // Every wrapper in range is marked visited, including ones that stayed in an
                // earlier cluster, so none of them starts a cluster of its own.
                visitedCandidates.addAll(clusterItems);
            }
        }
        return results;
    }

    /**
     * Creates square bounds of the given size centred on the given point.
     */
    private Bounds createBoundsFromSpan(Point dp, double size) {
        return new Bounds(dp.x - (size / 2), dp.x + (size / 2),
                dp.y - (size / 2), dp.y + (size / 2));
    }

    @Override
    public Collection<T> getItems() {
        final List<T> results = new ArrayList<T>();
        // Copies under the lock, so the returned list does not change with later additions or
        // removals.
        synchronized (quadTree) {
            for (final ClusterItemWrapper<T> item : items) {
                results.add(item.item);
            }
        }
        return results;
    }

    /**
     * A cluster positioned at the mean of its items, or at its initial position while empty.
     */
    private final class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        /**
         * Position returned only while the cluster has no members.
         */
        private final LatLng center;
        private final List<T> items = new ArrayList<T>();

        public StaticCluster(com.google.android.gms.maps.model.LatLng latLng) {
            center = latLng;
        }

        public boolean add(T t) {
            return items.add(t);
        }

        public boolean remove(T t) {
            return items.remove(t);
        }

        /**
         * Computes a plain arithmetic mean of latitudes and longitudes on each call; for example,
         * members at longitudes 10 and 20 give 15.
         */
        @Override
        public com.google.android.gms.maps.model.LatLng getPosition() {
            double latitude = 0;
            double longitude = 0;
            T item;
            for (Iterator<T> iterator = items.iterator(); iterator.hasNext();) {
                item = iterator.next();
                final com.google.android.gms.maps.model.LatLng position = item.getPosition();
                latitude += position.latitude;
                longitude += position.longitude;
            }
            int size = items.size();
            return size > 0 ? new com.google.android.gms.maps.model.LatLng(latitude / size, longitude / size) : center;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }

        @Override
        public String toString() {
            return "CustomStaticCluster{" +
                    "mInitial=" + center +
                    ", mItems.size=" + items.size() +
                    '}';
        }
    }

    /**
     * Adapts one item to the quadtree through its projected point and to the Cluster interface as
     * a cluster of size one; position and point are fixed when the item is added.
     */
    private static final class ClusterItemWrapper<T extends ClusterItem> implements Cluster<T>, PointQuadTree.Item {
        private final com.google.android.gms.maps.model.LatLng position;
        final Point point;
        final T item;
        private Set<T> items;

        private ClusterItemWrapper(final T item) {
            this.item = item;
            position = item.getPosition();
            point = projection.toPoint(position);
            items = Collections.singleton(item);
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public com.google.android.gms.maps.model.LatLng getPosition() {
            return position;
        }

        @Override
        public int getSize() {
            return 1;
        }

        @Override
        public Point getPoint() {
            return point;
        }
    }
}
