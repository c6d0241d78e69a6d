// Stand-in for Firebase App Indexing's Indexable builder base (minified as a.a_2).
package com.google.firebase.appindexing.a;

public class a_2<T extends a_2<?>> {

  public a_2(String type) {
  }
}
