package com.quamedex.bases.common;

public final class R {
  private R() {
    // prevents instantiation
  }

  public static final class xml {
    private xml() {
    }

    public static final int provider_paths = 2131623936;
  }

  public static final class string {
    private string() {
    }

    public static final int app_name = 2131427368;
  }
}
