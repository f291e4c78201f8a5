// Stand-in of the host platform: organisation service.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        return 100000L;
    }
}
