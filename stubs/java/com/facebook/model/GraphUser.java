/*
 * Stand-in of the Facebook SDK 3.x (com.facebook.model.GraphUser), which is not rebuilt here: the
 * fields the app reads. A field the account does not have is null.
 */
package com.facebook.model;

/** A Facebook user as the me-request gives it. */
public interface GraphUser {

    String getId();

    String getName();

    String getFirstName();

    String getMiddleName();

    String getLastName();
}
