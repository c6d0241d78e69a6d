/*
 * Builds content for indexing. Indexable.Builder tags its content with a type name, "Thing" unless
 * another is given. Metadata.Builder collects an offline flag, a score, an account e-mail and an
 * extras Bundle into a Thing.a_2.
 */
package com.google.firebase.appindexing;

import android.os.Bundle;

import com.google.android.gms.internal.anm;
import com.google.firebase.appindexing.builders.IndexableBuilder;
import com.google.firebase.appindexing.internal.Thing;

public interface Indexable {

  class Builder extends IndexableBuilder<Builder> {
    public Builder() {
      this("Thing");
    }

    public Builder(String tag) {
      super(tag);
    }
  }

  interface Metadata {
    final class Builder {
      /**
       * This field is static, so every builder reads its starting values from one anm made when
       * the class loads.
       */
      private static final anm defaults = new anm();

      /**
       * Each builder copies its defaults from one shared anm instance. The same Bundle object,
       * empty at first, is handed to Thing.a_2.
       */
      private boolean worksOffline = defaults.a;
      private int score = defaults.b;
      private String accountEmail = defaults.c;
      private final Bundle extras = new Bundle();

      /**
       * Each call makes a new Thing.a_2 from the builder's current fields, so later changes to a
       * field don't reach objects already made.
       */
      public final Thing.a_2 a() {
        return new Thing.a_2(worksOffline, score, accountEmail, extras);
      }
    }
  }
}
