package maps;

public class MapData {

    /** A point of a named path on the map, in map pixels. */
    public static class Point {
        /**
         * Points with the same name belong to one path. x and y are map pixels, not screen pixels.
         */
        public String name;
        public float x;
        public float y;
    }
}
