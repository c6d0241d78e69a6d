package com.jrummyapps.android.resources;

/**
 * Ids of the resources used in this library.
 */
public final class AppResources {

  /**
   * Ids of the string resources used in this library.
   */
  public static final class StringIds {

    /**
     * These are literal ids. They point at the right strings only while they match the ids
     * generated for this library's resources.
     */
    public static final int file_copy_suffix = 2131296450;

    public static final int density_bucket = 2131296408;

    public static final int storage_manager_permission_title = 2131296487;

    public static final int storage_manager_permission_message = 2131296486;

    public static final int storage_manager_permission_error = 2131296485;
  }

}
