/*
 * Checked exception raised when a required Android permission is missing; the string constructor
 * puts the permission name into a message pointing at the manifest.
 */
package com.garlano.agcrossselling2.exception;

public class AGCrossselling2PermissionNotGrantedException extends Exception {
    private static final long serialVersionUID = 1L;

    public AGCrossselling2PermissionNotGrantedException() {

    }

    public AGCrossselling2PermissionNotGrantedException(String permission) {
        super("The permission " + permission + " is required. Make sure you've added it to your AndroidManifest.xml file!");
    }
}
