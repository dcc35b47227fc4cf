/*
 * Stands in for the host platform's resource manager: there are no translated resources here,
 * so a text is returned as given.
 */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String projectName) {
        return text;
    }
}
