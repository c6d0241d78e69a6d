// Stand-in for Firebase App Indexing's Indexable builder base.
package com.google.firebase.appindexing.builders;

public class IndexableBuilder<T extends IndexableBuilder<?>> {

  public IndexableBuilder(String type) {
  }
}
