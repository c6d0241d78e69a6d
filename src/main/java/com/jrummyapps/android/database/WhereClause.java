/*
 * A mutable holder: the number of '?' in selection must match the length of selectionArgs.
 */
package com.jrummyapps.android.database;

/** The WHERE part of a query: a selection with '?' placeholders and their arguments. */
public class WhereClause {

  public String selection;

  public String[] selectionArgs;
}
