package galberio.navigationfeatures;

/**
 * The trip information of a route (Route.getNavigationInfo). Nothing reads its contents yet.
 */
public class NavTripInfo {

    public NavTripInfo() {
    }
}
