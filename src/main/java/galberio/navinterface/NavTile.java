package galberio.navinterface;

/**
 * The chart tiles of the engine. Tiles come in two sets: T08, the detailed charts, and T32, the
 * overview charts; BOTH names the two sets together.
 */
public class NavTile {

    public enum TilesType { T08, T32, BOTH }
}
