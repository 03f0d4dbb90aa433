/*
 * Holds one value of type a in a final field, set through the nested builder: b stores the value,
 * and a() passes it to the package-private constructor. c() hands the built object to zze.zzc and
 * returns the byte array it gives back.
 */
package com.google.firebase.messaging.h1;

import com.google.android.gms.internal.firebase_messaging.zze;
import com.google.android.gms.internal.firebase_messaging.zzs;

public final class b_2 {
  private final com.google.firebase.messaging.h1.a a;

  b_2(com.google.firebase.messaging.h1.a options) {
    this.a = options;
  }

  @zzs(zza = 1)
  public com.google.firebase.messaging.h1.a a() {
    return a;
  }

  public byte[] c() {
    return zze.zzc(this);
  }

  public static a b() {
    return new a();
  }

  public static final class a {
    /**
     * Starts null, so calling a() without calling b() first yields a holder whose value is null.
     */
    private com.google.firebase.messaging.h1.a a = null;
    a() {
    }

    public a b(com.google.firebase.messaging.h1.a options) {
      this.a = options;
      return this;
    }

    public b_2 a() {
      return new b_2(a);
    }
  }

  static {
    // Builds an instance with no value set and discards it, once per class load.
    b().a();
  }
}
