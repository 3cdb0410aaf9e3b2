/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package dranoria.viewer;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE="dranoria.viewer.permission.C2D_MESSAGE";
    }
}
