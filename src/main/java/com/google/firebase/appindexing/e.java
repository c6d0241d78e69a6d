package com.google.firebase.appindexing;

import android.os.Bundle;

import com.google.android.gms.internal.anm;
import com.google.firebase.appindexing.internal.Thing;

public interface e {

  class a_2 extends com.google.firebase.appindexing.a.a_2<a_2> {
    public a_2() {
      this("Thing");
    }

    public a_2(String tag) {
      super(tag);
    }
  }

  interface b_2 {
    final class a_2 {
      private static final anm a = new anm();

      /**
       * Each builder copies its defaults from one shared anm instance. The same Bundle object,
       * empty at first, is handed to Thing.a_2.
       */
      private boolean b = a_2.a.a;
      private int c = a_2.a.b;
      private String d = a_2.a.c;
      private final Bundle e = new Bundle();

      public final Thing.a_2 a() {
        return new Thing.a_2(b, c, d, e);
      }
    }
  }
}
