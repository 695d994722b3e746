package com.calvitro.kernel.api;

import java.util.Arrays;
import java.util.Locale;

/**
 *         Class that contains builder methods for creating geographic restrictions.
 *
 */
public final class GeoRestrictions {
    /**
     * Earth radius in kms.
     */
    public static final double EARTH_RADIUS = 6378;

    /**
     * Only the static factory methods are meant to be used, so the class is never instantiated.
     */
    private GeoRestrictions() {
    }

    /**
     * Creates a radius restriction which returns all objects within the given radius. The attribute of the objects has to be a geospatial type.
     *
     * @param attribute
     *            Attribute to restrict by geography
     * @param centerCoordinates
     *            Center of the circle, expressed in [longitude, latitude]. Must be of size two.
     * @param radiusKm
     *            Radius of the circle, expressed in kilometers.
     * @return The configured restriction
     */
    public static Restriction near(final String attribute, final double[] centerCoordinates, final double radiusKm) {
        // This and withinCircle build the same Circle and differ only in the operator, NEAR here
        // and WITHIN there. The center array is not checked for length two.
        return new GeoRestriction<>(attribute, Operator.NEAR, new Circle(centerCoordinates, radiusKm));
    }

    /**
     * Creates a radius restriction which returns all objects within the given radius. The attribute of the objects has to be a geospatial type.
     *
     * @param attribute
     *            Attribute to restrict by geography
     * @param centerCoordinates
     *            Center of the circle, expressed in [longitude, latitude]. Must be of size two.
     * @param radiusKm
     *            Radius of the circle, expressed in kilometers.
     * @return The configured restriction
     */
    public static <MANAGED extends ManagedObject, GEOATTRIBUTE> TypedRestriction<MANAGED> near(final AttributeType<MANAGED, GEOATTRIBUTE> attribute,
            final double[] centerCoordinates, final double radiusKm) {
        // Typed overloads use only the attribute's name and wrap the untyped restriction, so both
        // forms produce the same GeoRestriction.
        return new TypedRestriction<>(near(attribute.name(), centerCoordinates, radiusKm));
    }

    /**
     * Creates a radius restriction which returns all objects within the given radius. The attribute of the objects has to be a geospatial type.
     *
     * @param attribute
     *            Attribute to restrict by geography
     * @param longitude
     *            Center longitude
     * @param latitude
     *            Center latitude
     * @param radiusKm
     *            Radius of the circle, expressed in kilometers.
     * @return The configured restriction
     */
    public static Restriction near(final String attribute, final double longitude, final double latitude, final double radiusKm) {
        // Coordinates are packed longitude first, matching the [longitude, latitude] order of the
        // array overloads.
        return new GeoRestriction<>(attribute, Operator.NEAR, new Circle(new double[] { longitude, latitude }, radiusKm));
    }

    /**
     * Creates a radius restriction which returns all objects within the given radius. The attribute of the objects has to be a geospatial type.
     *
     * @param attribute
     *            Attribute to restrict by geography
     * @param longitude
     *            Center longitude
     * @param latitude
     *            Center latitude
     * @param radiusKm
     *            Radius of the circle, expressed in kilometers.
     * @return The configured restriction
     */
    public static <MANAGED extends ManagedObject, GEOATTRIBUTE> TypedRestriction<MANAGED> near(final AttributeType<MANAGED, GEOATTRIBUTE> attribute,
            final double longitude, final double latitude, final double radiusKm) {
        return new TypedRestriction<>(near(attribute.name(), longitude, latitude, radiusKm));
    }

    /**
     * Creates a radius restrictions which returns all objects within the circle defined by center and radius. The attribute of the objects has to be a geospatial type.
     *
     * @param attribute
     *            Attribute to restrict by geography
     * @param longitude
     *            Center longitude
     * @param latitude
     *            Center latitude
     * @param radiusKm
     *            Radius of the circle, expressed in kilometers.
     * @return The configured restriction
     */
    public static Restriction withinCircle(final String attribute, final double longitude, final double latitude, final double radiusKm) {
        // Same geometry as near, but with the WITHIN operator.
        return new GeoRestriction<>(attribute, Operator.WITHIN, new Circle(new double[] { longitude, latitude }, radiusKm));
    }

    /**
     * Creates a radius restrictions which returns all objects within the circle defined by center and radius. The attribute of the objects has to be a geospatial type.
     *
     * @param attribute
     *            Attribute to restrict by geography
     * @param longitude
     *            Center longitude
     * @param latitude
     *            Center latitude
     * @param radiusKm
     *            Radius of the circle, expressed in kilometers.
     * @return The configured restriction
     */
    public static <MANAGED extends ManagedObject, GEOATTRIBUTE> TypedRestriction<MANAGED> withinCircle(final AttributeType<MANAGED, GEOATTRIBUTE> attribute,
            final double longitude, final double latitude, final double radiusKm) {
        return new TypedRestriction<>(withinCircle(attribute.name(), longitude, latitude, radiusKm));
    }

    /**
     * Creates a radius restriction which returns all objects within the given radius. The attribute of the objects has to be a geospatial type.
     *
     * @param attribute
     *            Attribute to restrict by geography
     * @param centerCoordinates
     *            Center of the circle, expressed in [longitude, latitude]. Must be of size two.
     * @param radiusKm
     *            Radius of the circle, expressed in kilometers.
     * @return The configured restriction
     */
    public static Restriction withinCircle(final String attribute, final double[] centerCoordinates, final double radiusKm) {
        return new GeoRestriction<>(attribute, Operator.WITHIN, new Circle(centerCoordinates, radiusKm));
    }

    /**
     * Creates a radius restriction which returns all objects within the given radius. The attribute of the objects has to be a geospatial type.
     *
     * @param attribute
     *            Attribute to restrict by geography
     * @param centerCoordinates
     *            Center of the circle, expressed in [longitude, latitude]. Must be of size two.
     * @param radiusKm
     *            Radius of the circle, expressed in kilometers.
     * @return The configured restriction
     */
    public static <MANAGED extends ManagedObject, GEOATTRIBUTE> TypedRestriction<MANAGED> withinCircle(final AttributeType<MANAGED, GEOATTRIBUTE> attribute,
            final double[] centerCoordinates, final double radiusKm) {
        return new TypedRestriction<>(withinCircle(attribute.name(), centerCoordinates, radiusKm));
    }

    /**
     * Creates a box restriction which returns all objects within the given bounding box. The attribute of the objects has to be a geospatial type.
     *
     * @param attribute
     *            Attribute to restrict by geography
     * @param lowerLeft
     *            Coordinates of the lower left corner of the box, in [longitude, latitude] format. Must be of size two.
     * @param upperRight
     *            Coordinates of the upper right corner of the box, in [longitude, latitude] format. Must be of size two.
     * @return The configured restriction
     */
    public static Restriction withinBox(final String attribute, final double[] lowerLeft, final double[] upperRight) {
        // Corner order is not checked. A lower left corner that lies right of or above the upper
        // right corner is passed on as given.
        return new GeoRestriction<>(attribute, Operator.WITHIN, new Box(lowerLeft, upperRight));
    }

    /**
     * Creates a box restriction which returns all objects within the given bounding box. The attribute of the objects has to be a geospatial type.
     *
     * @param attribute
     *            Attribute to restrict by geography
     * @param lowerLeft
     *            Coordinates of the lower left corner of the box, in [longitude, latitude] format. Must be of size two.
     * @param upperRight
     *            Coordinates of the upper right corner of the box, in [longitude, latitude] format. Must be of size two.
     * @return The configured restriction
     */
    public static <MANAGED extends ManagedObject, GEOATTRIBUTE> TypedRestriction<MANAGED> withinBox(final AttributeType<MANAGED, GEOATTRIBUTE> attribute,
            final double[] lowerLeft, final double[] upperRight) {
        return new TypedRestriction<>(withinBox(attribute.name(), lowerLeft, upperRight));
    }

    /**
     * Creates a box restriction which returns all objects within the given bounding box. The attribute of the objects has to be a geospatial type.
     *
     * @param attribute
     *            Attribute to restrict by geography
     * @param lowerLeftX
     *            x coordinate of the lower left corner of the box. This is the longitude.
     * @param lowerLeftY
     *            y coordinate of the lower left corner of the box. This is the latitude.
     * @param upperRightX
     *            x coordinate of the upper right corner of the box. This is the longitude.
     * @param upperRightY
     *            y coordinate of the upper right corner of the box. This is the latitude.
     * @return The configured restriction
     */
    public static Restriction withinBox(final String attribute, final double lowerLeftX, final double lowerLeftY, final double upperRightX,
            final double upperRightY) {
        // X is longitude and Y is latitude, so each corner becomes [x, y] in the array form.
        return new GeoRestriction<>(attribute, Operator.WITHIN, new Box(new double[] { lowerLeftX, lowerLeftY }, new double[] { upperRightX, upperRightY }));
    }

    /**
     * Creates a box restriction which returns all objects within the given bounding box. The attribute of the objects has to be a geospatial type.
     *
     * @param attribute
     *            Attribute to restrict by geography
     * @param lowerLeftX
     *            x coordinate of the lower left corner of the box. This is the longitude.
     * @param lowerLeftY
     *            y coordinate of the lower left corner of the box. This is the latitude.
     * @param upperRightX
     *            x coordinate of the upper right corner of the box. This is the longitude.
     * @param upperRightY
     *            y coordinate of the upper right corner of the box. This is the latitude.
     * @return The configured restriction
     */
    public static <MANAGED extends ManagedObject, GEOATTRIBUTE> TypedRestriction<MANAGED> withinBox(final AttributeType<MANAGED, GEOATTRIBUTE> attribute,
            final double lowerLeftX, final double lowerLeftY, final double upperRightX, final double upperRightY) {
        return new TypedRestriction<>(withinBox(attribute.name(), lowerLeftX, lowerLeftY, upperRightX, upperRightY));
    }

    /**
     * Creates a polygon restriction which returns all objects within the given polygon. The attribute of the objects has to be a geospatial type.
     *
     * @param attribute
     *            Attribute to restrict by geography
     * @param points
     *            Corner points of the polygon. Must be ordered, and the first and last must be identical.
     * @return The configured restriction
     */
    public static Restriction withinPolygon(final String attribute, final double[]... points) {
        // The varargs array is passed on as given. Closing the ring (first point equal to last) is
        // left to the caller and is not checked or added here.
        return new GeoRestriction<>(attribute, Operator.WITHIN, new Polygon(points));
    }

    /**
     * Creates a polygon restriction which returns all objects within the given polygon. The attribute of the objects has to be a geospatial type.
     *
     * @param attribute
     *            Attribute to restrict by geography
     * @param points
     *            Corner points of the polygon. Must be ordered, and the first and last must be identical.
     * @return The configured restriction
     */
    public static <MANAGED extends ManagedObject, GEOATTRIBUTE> TypedRestriction<MANAGED> withinPolygon(final AttributeType<MANAGED, GEOATTRIBUTE> attribute,
            final double[]... points) {
        return new TypedRestriction<>(withinPolygon(attribute.name(), points));
    }

    /**
     * Marker type that limits GeoRestriction's value to Circle, Box or Polygon.
     */
    interface GeoValue {
    }

    /**
     * Center in [longitude, latitude] order. The radius is in kilometres when built through the
     * factory methods.
     */
    public static class Circle implements GeoValue {
        private final double[] center;
        private final double radius;

        /**
         * Stores the caller's array itself, not a copy, and does no validation.
         */
        public Circle(final double[] center, final double radius) {
            this.center = center;
            this.radius = radius;
        }

        public double[] getCenter() {
            return center;
        }

        public double getRadius() {
            return radius;
        }

        @Override
        public String toString() {
            // Arrays.toString prints the coordinates rather than the array identity.
            return "Circle [center=" + Arrays.toString(center) + ", radius=" + radius + "]";
        }
    }

    /**
     * Axis-aligned bounding box given by two [longitude, latitude] corners.
     */
    public static class Box implements GeoValue {
        private final double[] lowerLeft;
        private final double[] upperRight;

        /**
         * Both arrays are kept as passed, without copying or size checks.
         */
        public Box(final double[] lowerLeft, final double[] upperRight) {
            this.lowerLeft = lowerLeft;
            this.upperRight = upperRight;
        }

        public double[] getLowerLeft() {
            return lowerLeft;
        }

        public double[] getUpperRight() {
            return upperRight;
        }

        @Override
        public String toString() {
            return "Box [lowerLeft=" + Arrays.toString(lowerLeft) + ", upperRight=" + Arrays.toString(upperRight) + "]";
        }
    }

    /**
     * Ordered ring of [longitude, latitude] points.
     */
    public static class Polygon implements GeoValue {
        private final double[][] points;

        /**
         * The outer and inner arrays are kept as passed.
         */
        public Polygon(final double[][] points) {
            this.points = points;
        }

        public double[][] getPoints() {
            return points;
        }

        @Override
        public String toString() {
            return "Polygon [points=" + Arrays.deepToString(points) + "]";
        }
    }

    /**
     * Restriction holding a single geometric condition: attribute, operator and geometry.
     */
    static class GeoRestriction<GEO extends GeoValue> implements Restriction {

        private static final long serialVersionUID = 3997393794495918403L;
        private final String attribute;
        private final Operator operator;
        private final GEO value;

        public GeoRestriction(final String attribute, final Operator operator, final GEO value) {
            super();
            this.attribute = attribute;
            this.operator = operator;
            this.value = value;
        }

        /**
         * The left side of the condition is the attribute name.
         */
        @Override
        public String getLeftValue() {
            return getAttribute();
        }

        @Override
        public Object getRightValue() {
            return getValue();
        }

        @Override
        public boolean isCompound() {
            // Always a single condition, never a combination of restrictions.
            return false;
        }

        @Override
        public String getAttribute() {
            return attribute;
        }

        @Override
        public Operator getOperator() {
            return operator;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public Locale getLocale() {
            // Geometry is not language dependent, so no locale is given.
            return null;
        }

        @Override
        public boolean isValueAnAttribute() {
            // The value is a literal geometry, not the name of another attribute.
            return false;
        }

        @Override
        public String toString() {
            return new StringBuilder().append("[attribute=").append(attribute).append(", operator=").append(operator).append(", value=").append(value)
                    .append("]").toString();
        }
    }

    /**
     * Returns the approximate distance between two points on earth.
     *
     * @param p1
     *            point 1
     * @param p2
     *            point 2
     * @return The distance in kms.
     */
    public static double distanceInKm(final double[] p1, final double[] p2) {
        // Central angle scaled by EARTH_RADIUS (6378). For [0, 0] to [0, 90] the angle is π/2,
        // giving about 10018.5 km.
        return distanceInRadians(p1, p2) * EARTH_RADIUS;
    }

    /**
     * Haversine central angle between two [longitude, latitude] points in degrees. The result is
     * in radians, from 0 to π. Arrays shorter than two elements throw
     * ArrayIndexOutOfBoundsException.
     */
    public static double distanceInRadians(final double[] p1, final double[] p2) {
        // Index 1 is the latitude.
        final double fi1 = Math.toRadians(p1[1]);
        final double fi2 = Math.toRadians(p2[1]);
        // Here dlong holds the latitude difference and dlat the longitude difference. Math.abs
        // does not change the result, because each difference only enters through a squared sine.
        final double dlong = Math.abs(fi2 - fi1);
        final double dlat = Math.abs(Math.toRadians(p2[0] - p1[0]));

        // Example for [0, 0] to [0, 90]: a = sin²(π/4) = 0.5.
        final double a = Math.sin(dlong / 2) * Math.sin(dlong / 2) + Math.cos(fi1) * Math.cos(fi2) * Math.sin(dlat / 2) * Math.sin(dlat / 2);
        // For a = 0.5, c = 2·atan2(√0.5, √0.5) = π/2.
        final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return c;
    }
}
